package com.dev.app.walid.alshami;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the internet radio host, run on this machine (loopback only). It serves a live
 * stream at /stream (endless 8 kHz 8-bit mono WAV, a tone whose pitch changes every 10 seconds;
 * each pitch is a "song" titled "Tone NNN Hz"), the Shoutcast status line /7.html with the live
 * listener counts and current title, remote audio files /files/tone-NNN.wav (2 s tones) and an
 * M3U list /playlist.m3u of them. Everything is computed from what it serves.
 */
public final class StreamHost
{
    static final int RATE = 8000;
    static final int BITRATE = RATE * 8 / 1000;
    static final int MAX_LISTENERS = 32;
    static final int SONG_SAMPLES = RATE * 10;
    static final String STATION = "StreamHost Tone Radio";
    private static final Pattern FILE = Pattern.compile("/files/tone-(\\d{1,5})\\.wav");
    private static final int[] LIST_PITCHES = {440, 660, 880};

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final long startMillis = System.currentTimeMillis();
    private final AtomicInteger current = new AtomicInteger();
    private final AtomicInteger peak = new AtomicInteger();
    private final Set<String> unique = ConcurrentHashMap.newKeySet();
    private volatile boolean running = true;

    private StreamHost(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static StreamHost start(int port) throws IOException
    {
        return new StreamHost(port);
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    public void stop()
    {
        running = false;
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception
    {
        StreamHost host = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("http://127.0.0.1:" + host.getPort() + "/");
        Thread.currentThread().join();
    }

    /** The pitch of the song at the given sample of the stream's clock. */
    static int pitchAt(long sample)
    {
        return 300 + 100 * (int) ((sample / SONG_SAMPLES) % 8);
    }

    static String title(int hz)
    {
        return "Tone " + hz + " Hz";
    }

    private long nowSample()
    {
        return (System.currentTimeMillis() - startMillis) * RATE / 1000;
    }

    private void handle(HttpExchange ex) throws IOException
    {
        try
        {
            String path = ex.getRequestURI().getPath();
            Matcher file = FILE.matcher(path);
            if (path.equals("/stream"))
            {
                stream(ex);
            }
            else if (path.equals("/7.html"))
            {
                // The second field is fixed at 1, so the line always reports a live source,
                // whereas a Shoutcast server reports 0 there while no source is connected.
                String line = current.get() + ",1," + peak.get() + "," + MAX_LISTENERS + ","
                        + unique.size() + "," + BITRATE + "," + title(pitchAt(nowSample()));
                send(ex, 200, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
            }
            else if (path.equals("/playlist.m3u"))
            {
                String host = ex.getRequestHeaders().getFirst("Host");
                String base = "http://" + (host != null ? host : "127.0.0.1:" + getPort());
                StringBuilder m3u = new StringBuilder("#EXTM3U\n#EXTINF:-1," + STATION + "\n" + base + "/stream\n");
                for (int hz : LIST_PITCHES)
                {
                    m3u.append("#EXTINF:2,").append(title(hz)).append('\n')
                            .append(base).append("/files/tone-").append(hz).append(".wav\n");
                }
                send(ex, 200, "audio/x-mpegurl", m3u.toString().getBytes(StandardCharsets.UTF_8));
            }
            else if (file.matches() && Integer.parseInt(file.group(1)) >= 50 && Integer.parseInt(file.group(1)) <= 5000)
            {
                int hz = Integer.parseInt(file.group(1));
                byte[] wav = new byte[44 + 2 * RATE];
                writeHeader(wav, 2 * RATE);
                for (int n = 0; n < 2 * RATE; n++)
                {
                    wav[44 + n] = sample(hz, n);
                }
                send(ex, 200, "audio/wav", wav);
            }
            else
            {
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        }
        finally
        {
            ex.close();
        }
    }

    /**
     * Any Icy-MetaData request header is ignored, so no icy-metaint header or in-stream title
     * blocks are sent, unlike a Shoutcast server, which interleaves titles for a listener that
     * asks; here the current title appears only in /7.html.
     */
    private void stream(HttpExchange ex) throws IOException
    {
        ex.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
        ex.getResponseHeaders().set("icy-name", STATION);
        if (ex.getRequestMethod().equals("HEAD"))
        {
            ex.getResponseHeaders().set("Content-Type", "audio/wav");
            ex.sendResponseHeaders(200, -1);
            return;
        }
        if (current.incrementAndGet() > MAX_LISTENERS)
        {
            current.decrementAndGet();
            send(ex, 503, "text/plain", "Server full".getBytes(StandardCharsets.UTF_8));
            return;
        }
        peak.accumulateAndGet(current.get(), Math::max);
        unique.add(ex.getRemoteAddress().getAddress().getHostAddress());
        try
        {
            ex.getResponseHeaders().set("Content-Type", "audio/wav");
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            byte[] header = new byte[44];
            writeHeader(header, 0xFFFFFFFFL - 36);
            out.write(header);
            byte[] chunk = new byte[RATE / 10];
            long n = nowSample();
            while (running)
            {
                for (int i = 0; i < chunk.length; i++, n++)
                {
                    chunk[i] = sample(pitchAt(n), n);
                }
                out.write(chunk);
                out.flush();
                long ahead = (n - nowSample()) * 1000 / RATE;
                if (ahead > 0)
                {
                    Thread.sleep(ahead);
                }
            }
        }
        catch (IOException | InterruptedException e)
        {
            // The listener closed the connection, or the host stops.
        }
        finally
        {
            current.decrementAndGet();
        }
    }

    private static byte sample(int hz, long n)
    {
        return (byte) (128 + Math.round(100 * Math.sin(2 * Math.PI * hz * n / RATE)));
    }

    /** A 44-byte PCM WAV header for 8 kHz 8-bit mono with the given data size. */
    private static void writeHeader(byte[] b, long dataSize)
    {
        put(b, 0, "RIFF");
        putInt(b, 4, dataSize + 36);
        put(b, 8, "WAVEfmt ");
        putInt(b, 16, 16);
        putInt(b, 20, 1 | (1 << 16));
        putInt(b, 24, RATE);
        putInt(b, 28, RATE);
        putInt(b, 32, 1 | (8 << 16));
        put(b, 36, "data");
        putInt(b, 40, dataSize);
    }

    private static void put(byte[] b, int at, String s)
    {
        System.arraycopy(s.getBytes(StandardCharsets.US_ASCII), 0, b, at, s.length());
    }

    private static void putInt(byte[] b, int at, long v)
    {
        for (int i = 0; i < 4; i++)
        {
            b[at + i] = (byte) (v >> (8 * i));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException
    {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD"))
        {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }
}
