/*
 * Holds an ordered list of AudioItem tracks, a current index that previous, advance and shuffle
 * move, shuffle and repeat modes, and a set of string properties. PlaylistBuilder makes a list
 * from parallel string arrays, downloading and expanding each M3U entry into its tracks.
 * PlaylistLoader writes a list to a JSON file in the app's files folder and reads one back.
 * Builder and loader both move the names in PROPERTIES by reflection, so each name must be a
 * public field of Playlist and, for the builder, of PlaylistBuilder as well. Both keep a volatile
 * state that other threads can read, and a builder can be cancelled from another thread.
 */
package com.dev.app.walid.alshami;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of audio tracks with its current index and play modes. It is built on a worker or the
 * main thread, handed over whole, and then used on the main thread only.
 */
public class Playlist
{
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum AdvanceReason { MANUAL }

    public enum LoadMode { AUTOMATIC }

    /** The list properties carried through expanding, saving and loading. */
    private static final String[] PROPERTIES = {"source", "cacheDir", "flags", "filesPath", "titlesPath",
        "descriptionsPath", "trackTypesPath", "description", "artwork", "author", "extension", "prefix", "info",
        "options", "extras", "metadata", "copyright", "category", "version", "readOnly"};

    // Owner class name, sent as the playlist id
    public String id;
    // List key, "Audio4759NN/playlist_..."
    public String name;
    // Asset sub-folder of the asset tracks; null or empty for the assets root
    public String folder;
    /**
     * These defaults stay unless the builder sets a mode. Save and load never write the modes, so
     * a loaded list always starts SEQUENTIAL with repeat OFF.
     */
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public String source, cacheDir, flags, filesPath, titlesPath, descriptionsPath, trackTypesPath, description,
        artwork, author, extension, prefix, info, options, extras, metadata, copyright, category, version;
    public boolean readOnly;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track. build and load set 0 for a non-empty list. setCurrentIndex stores
     * any value unchecked, so readers go through getItem, which returns null out of range.
     */
    private int currentIndex = -1;

    Playlist()
    {
    }

    public int size()
    {
        return items.size();
    }

    public AudioItem getItem(int i)
    {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public boolean isValidIndex(int i)
    {
        return i >= 0 && i < items.size();
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int i)
    {
        currentIndex = i;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int i)
    {
        // False for -1 even when currentIndex is -1, since the index must also be in range.
        return i == currentIndex && isValidIndex(i);
    }

    public String getUri(int i)
    {
        AudioItem item = getItem(i);
        return item == null ? null : item.url;
    }

    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (AudioItem.areSame(items.get(i), item)) return i;
        }
        return -1;
    }

    public int indexOf(String url)
    {
        for (int i = 0; i < items.size(); i++)
        {
            // TextUtils.equals treats two nulls as equal, so a null url finds the first item whose
            // url is null. Returns -1 when nothing matches.
            if (TextUtils.equals(items.get(i).url, url)) return i;
        }
        return -1;
    }

    /** True when the other list is the same list: an equivalent instance with the same id. */
    public boolean matches(Playlist other)
    {
        // Only the ids are compared. Lists with different items but the same id match, and so do
        // two lists whose ids are both null.
        return other != null && TextUtils.equals(id, other.id);
    }

    public boolean isSameInstance(Object other)
    {
        return this == other;
    }

    public boolean hasSameItems(Playlist other)
    {
        // Order matters: the same tracks in another order, as after shuffle(), give false.
        if (other == null || other.size() != size()) return false;
        for (int i = 0; i < items.size(); i++)
        {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) return false;
        }
        return true;
    }

    /** Reorders the items in place; the current item stays current. */
    public void shuffle()
    {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items, new Random());
        // List.indexOf finds the current item again after the reorder, so the current track stays
        // current at its new position. With no current item the index is left as it was.
        if (current != null) currentIndex = items.indexOf(current);
    }

    public void previous()
    {
        // At the first track, or at -1, the index stays put unless repeat is ALL_TRACKS, which
        // wraps to the last track. ONE_TRACK moves the same way as OFF here.
        if (currentIndex > 0) currentIndex--;
        else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) currentIndex = items.size() - 1;
    }

    public void advance(AdvanceReason reason)
    {
        // Steps forward while a next track exists. On the last track, ALL_TRACKS wraps to 0 and
        // the other modes stay put. From -1 on a non-empty list this gives 0. On an empty list
        // nothing changes, because -1 is not below size()-1 = -1.
        if (currentIndex < items.size() - 1) currentIndex++;
        else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) currentIndex = 0;
    }

    public static void prepare()
    {
    }

    /** True when the arrays hold a remote playlist to download, so the list must be expanded. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes)
    {
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        // Entries are paired only up to the shorter array. Returns true as soon as one PLAYLIST
        // entry has a non-empty file.
        for (int i = 0; i < types.length && i < files.length; i++)
        {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PLAYLIST && !TextUtils.isEmpty(files[i]))
            {
                return true;
            }
        }
        return false;
    }

    /** Copies the carried properties between a playlist and a builder. */
    private static void copyProperties(Object from, Object to)
    {
        try
        {
            for (String property : PROPERTIES)
            {
                // Looks each name up as a public field on the runtime class of both objects and
                // copies the value, boxing and unboxing readOnly. A name missing from either class
                // ends in IllegalStateException.
                to.getClass().getField(property).set(to, from.getClass().getField(property).get(from));
            }
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds a playlist from the track arrays. A "playlist" entry is an M3U list that build()
     * downloads and expands into its tracks.
     */
    public static class PlaylistBuilder
    {
        public String id;
        public String key;
        public LoadMode loadMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String folder;
        public String source, cacheDir, flags, filesPath, titlesPath, descriptionsPath, trackTypesPath,
            description, artwork, author, extension, prefix, info, options, extras, metadata, copyright, category,
            version;
        public boolean readOnly;

        /**
         * Volatile so that a cancel() from another thread is seen by the loops in build and
         * expand. The state stays PENDING until build starts.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        /**
         * Empty defaults let build run with no tracks when addTracks was never called.
         */
        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] types = new String[0];

        public PlaylistBuilder(Context context)
        {
        }

        public PlaylistBuilder(String id, String name)
        {
            this.id = id;
            this.key = name;
        }

        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
            int typesRes)
        {
            return addTracks(context.getResources().getStringArray(filesRes),
                context.getResources().getStringArray(titlesRes),
                context.getResources().getStringArray(descriptionsRes),
                context.getResources().getStringArray(typesRes));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            this.files = files;
            // Null titles, descriptions or types become empty arrays. Arrays shorter than files
            // give "" (or a null type string) for the missing indexes in build. files itself is
            // taken as given.
            this.titles = titles != null ? titles : new String[0];
            this.descriptions = descriptions != null ? descriptions : new String[0];
            this.types = types != null ? types : new String[0];
            return this;
        }

        /** Builds the list; null when a remote playlist cannot be read. Stops early once cancelled. */
        public Playlist build()
        {
            // Only a PENDING builder becomes RUNNING. If cancel() came first, the state stays
            // CANCELLED, the loop below never runs, and build returns an empty list rather than
            // null.
            if (state == PlaylistLoader.LoaderState.PENDING) state = PlaylistLoader.LoaderState.RUNNING;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = key;
            playlist.folder = folder;
            // id, key and folder are set above because they are not in PROPERTIES. The modes
            // override the defaults only when they are set.
            copyProperties(this, playlist);
            if (shuffleMode != null) playlist.shuffleMode = shuffleMode;
            if (repeatMode != null) playlist.repeatMode = repeatMode;
            try
            {
                // Cancellation is checked before each entry, so a build cancelled midway returns
                // the items gathered so far and stays CANCELLED.
                for (int i = 0; i < files.length && !isCancelled(); i++)
                {
                    String title = i < titles.length ? titles[i] : "";
                    String description = i < descriptions.length ? descriptions[i] : "";
                    AudioItem.TrackType type = AudioItem.TrackType.parse(i < types.length ? types[i] : null);
                    if (type == AudioItem.TrackType.PLAYLIST)
                    {
                        // A playlist entry adds zero or more items in its place, keeping the order
                        // of the arrays.
                        expand(files[i], title, description, playlist.items);
                    }
                    else
                    {
                        playlist.items.add(new AudioItem(files[i], title, description, type));
                    }
                }
            }
            catch (IOException e)
            {
                // Any failed download drops the whole list and returns null. The state becomes
                // FAILED unless the build was cancelled meanwhile.
                if (state == PlaylistLoader.LoaderState.RUNNING) state = PlaylistLoader.LoaderState.FAILED;
                return null;
            }
            if (state == PlaylistLoader.LoaderState.RUNNING) state = PlaylistLoader.LoaderState.FINISHED;
            // A fresh list starts at its first track, or at -1 when it is empty.
            playlist.currentIndex = playlist.items.isEmpty() ? -1 : 0;
            return playlist;
        }

        /** Reads an M3U list: #EXTINF gives the next entry's title, and a negative length a live stream. */
        private void expand(String url, String title, String description, List<AudioItem> out) throws IOException
        {
            // Opens the url with URL.openStream and decodes it as UTF-8. The reader is closed
            // however the loop ends.
            try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new URL(url).openStream(), StandardCharsets.UTF_8)))
            {
                String entryTitle = null;
                AudioItem.TrackType entryType = AudioItem.TrackType.FILE;
                String line;
                while ((line = reader.readLine()) != null && !isCancelled())
                {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:"))
                    {
                        int comma = line.indexOf(',');
                        // "#EXTINF:-1,Radio One" gives "-1" between the 8-character tag and the
                        // comma, so the entry becomes a STREAM titled "Radio One". "#EXTINF:215"
                        // has no comma, so it gives a FILE with no title of its own.
                        String seconds = comma < 0 ? line.substring(8) : line.substring(8, comma);
                        entryType = seconds.trim().startsWith("-") ? AudioItem.TrackType.STREAM
                            : AudioItem.TrackType.FILE;
                        entryTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                    }
                    else if (line.length() > 0 && !line.startsWith("#"))
                    {
                        // Each non-blank line not starting with # is a track url. It takes the
                        // preceding #EXTINF title if there was one, else the list entry's title,
                        // along with the entry's description.
                        out.add(new AudioItem(line, TextUtils.isEmpty(entryTitle) ? title : entryTitle, description,
                            entryType));
                        // The reset makes an #EXTINF apply only to the url right after it.
                        entryTitle = null;
                        entryType = AudioItem.TrackType.FILE;
                    }
                }
            }
        }

        public void cancel()
        {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isRunning()
        {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isPending()
        {
            return state == PlaylistLoader.LoaderState.PENDING;
        }
    }

    /** Saves a playlist to, and loads one from, a JSON file in the app's files folder. */
    public static class PlaylistLoader
    {
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Public and volatile so other threads can poll it. setState never changes it once it is
         * CANCELLED.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        // Last-modified time of the loaded file, in ms
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /** Reads a saved playlist. A missing file throws FileNotFoundException. */
        public void load(Context context, String filename) throws IOException
        {
            setState(LoaderState.RUNNING);
            try (InputStream in = context.openFileInput(filename))
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                Playlist loaded = new Playlist();
                // optString with a null fallback keeps a missing id, name or folder null instead
                // of "".
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.folder = json.optString("folder", null);
                for (String property : PROPERTIES)
                {
                    // Only properties present in the file are set. A JSON value of the wrong type
                    // for its field makes set throw IllegalArgumentException, which is reported
                    // below as not a saved playlist.
                    if (json.has(property)) Playlist.class.getField(property).set(loaded, json.get(property));
                }
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++)
                {
                    JSONObject item = array.getJSONObject(i);
                    // url is required, so one item without it fails the whole load. title and
                    // description default to "".
                    loaded.items.add(new AudioItem(item.getString("url"), item.optString("title"),
                        item.optString("description"), AudioItem.TrackType.parse(item.optString("type"))));
                }
                // The saved file holds no index, so a loaded list always starts at its first
                // track.
                loaded.currentIndex = loaded.items.isEmpty() ? -1 : 0;
                timestamp = context.getFileStreamPath(filename).lastModified();
                // The loaded list replaces the wrapped one only after every item has parsed, so a
                // failed load keeps the previous playlist.
                playlist = loaded;
                setState(LoaderState.FINISHED);
            }
            catch (JSONException | ReflectiveOperationException | IllegalArgumentException e)
            {
                setState(LoaderState.FAILED);
                throw new IOException("Not a saved playlist: " + filename, e);
            }
            catch (IOException e)
            {
                // This also catches the FileNotFoundException of a missing file.
                setState(LoaderState.FAILED);
                throw e;
            }
        }

        public Playlist toPlaylist(Context context)
        {
            return playlist;
        }

        /** Writes the wrapped playlist, replacing the file. */
        public void save(Context context, String filename) throws IOException
        {
            setState(LoaderState.RUNNING);
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
            {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                // putOpt skips null values, so unset properties are left out of the file and stay
                // null on load. readOnly is boxed and so is always written.
                json.putOpt("folder", playlist.folder);
                for (String property : PROPERTIES)
                {
                    json.putOpt(property, Playlist.class.getField(property).get(playlist));
                }
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items)
                {
                    // The type is stored as the lower-cased enum name and read back through
                    // TrackType.parse.
                    array.put(new JSONObject().put("url", item.url).put("title", item.title)
                        .put("description", item.description).put("type", item.trackType.name().toLowerCase()));
                }
                json.put("items", array);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                setState(LoaderState.FINISHED);
            }
            catch (JSONException | ReflectiveOperationException e)
            {
                setState(LoaderState.FAILED);
                throw new IOException("Unable to save " + filename, e);
            }
            catch (IOException e)
            {
                setState(LoaderState.FAILED);
                throw e;
            }
        }

        /** A cancelled loader stays cancelled. */
        private void setState(LoaderState newState)
        {
            if (state != LoaderState.CANCELLED) state = newState;
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed()
        {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning()
        {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending()
        {
            return state == LoaderState.PENDING;
        }
    }
}
