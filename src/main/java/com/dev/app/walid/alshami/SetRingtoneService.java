/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the track,
 * folder and sound type from the extras, and insertSound gets the bytes through open and writes
 * them with copy into a new media store entry. The uri that comes back becomes the default for
 * that type. Any IOException or RuntimeException on the way ends in the ERROR action instead of
 * RINGTONE_SET, and so does an intent that has no track. From Android 10 on, the entry is inserted
 * first and written through the resolver; before that, the file is written into the public
 * directory and then registered.
 */
package com.dev.app.walid.alshami;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into a new sound of the media store and makes it the default ringtone,
 * notification sound or alarm sound. Broadcasts RINGTONE_SET or ERROR when done.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * Every extra key and action is private, so any sender or receiver has to build these same
     * strings from this prefix.
     */
    private static final String PREFIX = "com.dev.app.walid.alshami.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String ACTION_ERROR = PREFIX + "ERROR";
    /**
     * Used for both connecting and each read of a download, so a server that stalls fails after 15
     * s instead of holding the worker thread.
     */
    private static final int TIMEOUT_MS = 15000;

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent, or one with no track, skips straight to the ERROR broadcast.
        AudioItem item = intent != null ? (AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM) : null;
        // Starts as the error and becomes RINGTONE_SET only after both the insert and the default
        // change have gone through.
        String action = ACTION_ERROR;
        if (item != null)
        {
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // Falls back to TYPE_RINGTONE when the sender gave no type; insertSound uses the same
            // value to pick both the media store flags and the directory.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            try
            {
                Uri uri = insertSound(item, folder, type);
                // A SecurityException raised here is a RuntimeException, so it is caught below and
                // also ends in ERROR.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = ACTION_RINGTONE_SET;
            }
            catch (IOException | RuntimeException e)
            {
                // The failure is only printed; listeners learn of it through the ERROR action,
                // which carries no extras.
                e.printStackTrace();
            }
        }
        Intent status = new Intent(action);
        // Because the intent carries DEFAULT, a receiver's filter must list that category as well
        // as the action or it will not match.
        status.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(status);
    }

    /** Copies the track's bytes into a new media store entry flagged for the type; returns its uri. */
    private Uri insertSound(AudioItem item, String folder, int type) throws IOException
    {
        String name = Uri.parse(item.url).getLastPathSegment();
        if (name == null || name.length() == 0)
        {
            throw new IOException("No file name in " + item.url);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        String mime = URLConnection.guessContentTypeFromName(name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime != null ? mime : "audio/*");
        // For the three known types exactly one of these flags is true; any other type value sets
        // none of them and falls back to the ringtones directory.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
            : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
            : Environment.DIRECTORY_RINGTONES;
        ContentResolver resolver = getContentResolver();
        // The source is opened before any media store entry exists, so a failed download leaves
        // nothing behind; the finally below closes it on every path.
        InputStream in = open(item, folder);
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                // The media store makes the file; it stays hidden until its bytes are written
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                // Returns null when the store refuses the row, which is turned into an
                // IOException.
                Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null)
                {
                    throw new IOException("The media store refused " + name);
                }
                try
                {
                    // openOutputStream may return null; copy turns that into an IOException, so
                    // the half-made entry is deleted as well.
                    copy(in, resolver.openOutputStream(uri));
                }
                catch (IOException | RuntimeException e)
                {
                    // Deleting the entry keeps a hidden, partly written sound out of the store;
                    // the exception is then rethrown so it reaches the ERROR path.
                    resolver.delete(uri, null, null);
                    throw e;
                }
                ContentValues done = new ContentValues();
                done.put(MediaStore.MediaColumns.IS_PENDING, 0);
                // Only after IS_PENDING returns to 0 does the sound become visible and usable as
                // the default.
                resolver.update(uri, done, null, null);
                return uri;
            }
            // Before Android 10 the file is written to shared storage and then registered
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // An existing directory is reused; a failed mkdirs is an error only when the directory
            // still does not exist.
            if (!dir.isDirectory() && !dir.mkdirs())
            {
                throw new IOException("Cannot make " + dir);
            }
            File file = new File(dir, name);
            // A file with the same name in that directory is overwritten.
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            // Any earlier row for the same path is removed first, so setting the same track again
            // replaces its entry instead of adding a second row with that DATA path.
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
            Uri uri = resolver.insert(table, values);
            if (uri == null)
            {
                throw new IOException("The media store refused " + file);
            }
            return uri;
        }
        finally
        {
            in.close();
        }
    }

    /**
     * The track's bytes: an asset from folder/url (the url alone when the folder is null or
     * empty), or a downloaded http(s) file. Live streams and playlists have no bytes to copy.
     */
    private InputStream open(AudioItem item, String folder) throws IOException
    {
        if (item.isAsset())
        {
            // For example, folder "tones" and url "bell.mp3" open the asset "tones/bell.mp3"; a
            // null or "" folder opens "bell.mp3".
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url);
        }
        // Only single files at http(s) urls get past here; other track types and non-asset local
        // paths are refused.
        if (item.trackType != AudioItem.TrackType.FILE || !item.isNetworkUrl())
        {
            throw new IOException("Cannot copy " + item.url);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // getResponseCode connects and reads the status line; any status other than 200 is refused
        // and the connection dropped.
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK)
        {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + item.url);
        }
        return connection.getInputStream();
    }

    /**
     * Closes out but never in; the caller owns in and closes it.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        if (out == null)
        {
            throw new IOException("No output");
        }
        try
        {
            // Copies in 8 KB chunks until read returns -1.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, n);
            }
        }
        finally
        {
            // Closing in finally releases the output even when a read fails, so the caller can
            // still delete the entry.
            out.close();
        }
    }
}
