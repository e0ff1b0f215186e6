/*
 * A started service that downloads files. Each start intent becomes a Request in requests and a
 * job on a single-thread executor, so downloads run one at a time in arrival order. When a job
 * ends, the main thread removes its request and stops the service once none are left. A CANCEL
 * intent sets the volatile flag of matching requests, and the worker checks that flag before it
 * starts and after each buffer read. Every step is broadcast with the request's own extras
 * attached.
 */
package com.dev.app.walid.alshami;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files one at a time on a worker thread and reports each step as a local broadcast.
 * A CANCEL request is handled at once on the main thread, so it reaches a running download.
 */
public class FileDownloader extends Service
{
    private static final String EXTRA = "com.dev.app.walid.alshami.extra.";
    private static final String BROADCAST = "com.dev.app.walid.alshami.FileDownloader.broadcast.";
    static final String ACTION_CANCEL = "com.dev.app.walid.alshami.FileDownloader.action.CANCEL";
    /**
     * Progress is broadcast at most once per 250 ms of uptime, however fast the data arrives.
     */
    private static final long PROGRESS_INTERVAL = 250;

    /** One requested download. */
    private static final class Request
    {
        final Intent intent;
        final String fromUri;
        final long timestamp;
        /**
         * Set on the main thread and read on the worker thread, hence volatile.
         */
        volatile boolean cancelled;

        Request(Intent intent)
        {
            this.intent = intent;
            fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            // A request without TIMESTAMP gets 0, so any cancel for its uri covers it.
            timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        }
    }

    /**
     * Touched only on the main thread: added in onStartCommand, and removed through mainHandler.
     */
    private final List<Request> requests = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ExecutorService worker;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        worker = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent == null)
        {
            stopIfIdle();
        }
        else if (ACTION_CANCEL.equals(intent.getAction()))
        {
            // Only requests made before the cancel are cancelled: a later request for the same
            // uri stands.
            long before = intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE);
            for (Request request : requests)
            {
                // With a cancel at timestamp 100, a request at 90 is cancelled and one at 120 is
                // kept; a cancel without TIMESTAMP uses Long.MAX_VALUE and covers every request
                // for the uri.
                if (request.fromUri != null && request.fromUri.equals(intent.getStringExtra(EXTRA + "FROM_URI"))
                        && request.timestamp <= before)
                {
                    request.cancelled = true;
                }
            }
            stopIfIdle();
        }
        else
        {
            final Request request = new Request(intent);
            requests.add(request);
            worker.execute(() ->
            {
                download(request);
                // Removal is posted back to the main thread, and the idle check there stops the
                // service only after the last request has finished.
                mainHandler.post(() ->
                {
                    requests.remove(request);
                    stopIfIdle();
                });
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        for (Request request : requests)
        {
            request.cancelled = true;
        }
        // shutdown lets the running job go on, and the flags set above make its read loop break on
        // the next buffer.
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    private void stopIfIdle()
    {
        if (requests.isEmpty())
        {
            stopSelf();
        }
    }

    /** Runs on the worker thread. The file is written to TO_PATH.part and renamed when complete. */
    private void download(Request request)
    {
        Intent in = request.intent;
        String toPath = in.getStringExtra(EXTRA + "TO_PATH");
        // A request cancelled while still queued reports CANCELLED without opening a connection.
        if (request.cancelled)
        {
            send(request, "CANCELLED", null);
            return;
        }
        if (request.fromUri == null || toPath == null || toPath.isEmpty())
        {
            send(request, "ERROR", new Intent().putExtra(EXTRA + "ERROR_MESSAGE", "Nothing to download"));
            return;
        }
        // AudioCacheService has already decided from its map whether to download, so an old file
        // under the target name is replaced once the new one is complete.
        File target = new File(toPath);
        send(request, "DOWNLOADING", null);
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(request.fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = in.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
            {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any code outside 200 to 299, such as 404 (404 / 100 = 4), becomes an ERROR
            // broadcast.
            if (code / 100 != 2)
            {
                throw new IOException("HTTP " + code + " for " + request.fromUri);
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = in.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type before ";" is compared, trimmed and lower-cased: "Text/HTML;
            // charset=utf-8" becomes "text/html", so list entries must be lower-case to match.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
            {
                throw new IOException("Unacceptable content type " + type + " for " + request.fromUri);
            }
            // -1 when the server sends no length, which skips the length check below.
            long total = connection.getContentLength();
            long bytes = 0;
            long lastProgress = 0;
            File dir = part.getParentFile();
            if (dir != null)
            {
                dir.mkdirs();
            }
            try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(part))
            {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = input.read(buffer)) != -1)
                {
                    // The check runs after each read, so a cancel takes effect within one 16 KB
                    // buffer or one read timeout.
                    if (request.cancelled)
                    {
                        break;
                    }
                    output.write(buffer, 0, n);
                    bytes += n;
                    long now = SystemClock.uptimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL)
                    {
                        lastProgress = now;
                        send(request, "PROGRESS", new Intent().putExtra(EXTRA + "PROGRESS_BYTES", bytes)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            // A cancelled download leaves no file: the partial .part is deleted and never renamed.
            if (request.cancelled)
            {
                part.delete();
                send(request, "CANCELLED", null);
                return;
            }
            // A short body, such as 800 of 1000 bytes, is thrown as an error, and the catch
            // deletes the .part file.
            if (total >= 0 && bytes != total)
            {
                throw new IOException("Download of " + request.fromUri + " ended after " + bytes + " of " + total + " bytes");
            }
            // The old file is deleted first because File.renameTo onto an existing file may fail
            // on some platforms.
            if (target.exists())
            {
                target.delete();
            }
            if (!part.renameTo(target))
            {
                throw new IOException("Unable to write " + toPath);
            }
            send(request, "DOWNLOADED", null);
        }
        catch (IOException | RuntimeException e)
        {
            part.delete();
            send(request, "ERROR", new Intent().putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        }
        finally
        {
            if (connection != null)
            {
                // Runs on every path, including the early return after a cancel.
                connection.disconnect();
            }
        }
    }

    /** Every broadcast carries all the request's extras, plus those of {@code more}. */
    private void send(Request request, String event, Intent more)
    {
        Intent intent = new Intent(BROADCAST + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Listeners get back all the request's extras, such as FROM_URI, TO_PATH and TIMESTAMP;
        // the extras of more are added after them and replace any with the same key.
        intent.putExtras(request.intent);
        if (more != null)
        {
            intent.putExtras(more);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
