package com.dev.app.walid.alshami;

import android.text.Html;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the status of a live stream from its host's /7.html page, a comma list:
 * current listeners, status, peak listeners, max listeners, unique listeners, bitrate, song title.
 */
public class MetadataFetchTask extends BlinkTask<String, TrackMetadata>
{
    /** Receives the status of a stream on the main thread. */
    public interface ItemListener
    {
        /** The status, or {@link TrackMetadata#empty()} after an error. */
        void onResult(TrackMetadata metadata);

        /**
         * Called before onResult when the fetch failed: code -1 when the host could not be
         * reached or answered with an error, -2 for a malformed stream url, -3 when the page is not
         * a 7.html status page.
         */
        default void onError(String url, int code)
        {
        }
    }

    private static final int TIMEOUT_MS = 10000;
    private static final int MAX_PAGE_BYTES = 16384;
    // The seven fields, the title being the rest of the line, commas included
    private static final Pattern STATS = Pattern.compile(
        "^\\s*(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),([^\\r\\n]*?)\\s*$", Pattern.MULTILINE);

    private final ItemListener listener;
    private String url;
    private int errorCode;

    public MetadataFetchTask(ItemListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls)
    {
        url = urls[0];
        URL page;
        try
        {
            URL stream = new URL(url);
            String scheme = stream.getProtocol();
            if (!("http".equals(scheme) || "https".equals(scheme)) || stream.getHost().length() == 0)
            {
                errorCode = -2;
                return null;
            }
            page = new URL(scheme, stream.getHost(), stream.getPort(), "/7.html");
        }
        catch (MalformedURLException e)
        {
            errorCode = -2;
            return null;
        }
        String body;
        try
        {
            body = fetch(page);
        }
        catch (IOException e)
        {
            errorCode = -1;
            return null;
        }
        TrackMetadata metadata = parse(body);
        if (metadata == null)
        {
            errorCode = -3;
        }
        return metadata;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata)
    {
        if (metadata == null)
        {
            // The error first, then an empty result so the progress dialog always closes
            listener.onError(url, errorCode);
            metadata = TrackMetadata.empty();
        }
        listener.onResult(metadata);
    }

    private static String fetch(URL page) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try
        {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Stream hosts show the page to browsers only
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android)");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while (out.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        }
        finally
        {
            connection.disconnect();
        }
    }

    /** The status in the page's body, or null when the page holds none. */
    private static TrackMetadata parse(String page)
    {
        String text = page.replaceAll("<[^>]*>", "\n");
        Matcher m = STATS.matcher(text);
        if (!m.find())
        {
            return null;
        }
        try
        {
            return new TrackMetadata(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(1)),
                Integer.parseInt(m.group(5)), Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)),
                Integer.parseInt(m.group(6)), Html.fromHtml(m.group(7)).toString());
        }
        catch (NumberFormatException e)
        {
            // A number too large for an int
            return null;
        }
    }
}
