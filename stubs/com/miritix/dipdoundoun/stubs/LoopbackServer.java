// Stand-in for the outside hosts that the playlist data names (podcast feed, remote audio files,
// a live stream and its Shoutcast stats page): a small HTTP server on 127.0.0.1 that serves the
// real files of stubs/loopback/ and computes its answers from its own state.
package com.miritix.dipdoundoun.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Local HTTP server for the feed, remote files, live stream and stats URLs of the sample playlists.
 * Port: system property dipdoundoun.stub.port (8547); files: dipdoundoun.stub.files (stubs/loopback).
 */
public final class LoopbackServer implements HttpHandler {
    /** Rate the live stream is sent at, in kbit/s; 1/10 of a second of it goes out every 100 ms. */
    static final int BITRATE = 128;
    static final int MAX_LISTENERS = 32;

    private static LoopbackServer running;

    private final HttpServer server;
    private final String base;
    private final File folder = new File(System.getProperty("dipdoundoun.stub.files", "stubs/loopback"));
    private final Set<String> uniqueListeners = new HashSet<String>();
    private int listeners;
    private int peakListeners;
    private String song = "";

    private LoopbackServer(int port) throws IOException {
        base = "http://127.0.0.1:" + port;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "LoopbackServer");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /** Starts the server unless it runs already; returns it. */
    public static synchronized LoopbackServer start() {
        if (running == null) {
            try {
                running = new LoopbackServer(Integer.getInteger("dipdoundoun.stub.port", 8547));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return running;
    }

    /** Stops the server; its URLs refuse connections until the next start(). */
    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running = null;
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
        if (path.equals("/feed.xml")) {
            send(ex, 200, "application/rss+xml", feed());
        } else if (path.startsWith("/files/") && path.indexOf('/', 7) < 0 && file.isFile()) {
            ex.getResponseHeaders().set("Content-Type", "audio/wav");
            ex.sendResponseHeaders(200, file.length());
            try (OutputStream out = ex.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
        } else if (path.equals("/page.html")) {
            send(ex, 200, "text/html", "<html><head><title>Loopback</title></head>"
                    + "<body><p>A web page, not audio.</p></body></html>");
        } else if (path.equals("/stream")) {
            stream(ex);
        } else if (path.equals("/7.html")) {
            String stats;
            synchronized (this) {
                // The second field, the stream status, is always 1 here, whereas a real SHOUTcast
                // server reports 0 while no source feeds the stream.
                stats = listeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size()
                        + "," + BITRATE + "," + song;
            }
            send(ex, 200, "text/html", "<html><body>" + stats + "</body></html>");
        } else {
            send(ex, 404, "text/html", "<html><body>404 Not Found</body></html>");
        }
    }

    private String feed() {
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>"
                + "<title>Loopback Radio Hour</title><link>" + base + "/page.html</link>"
                + "<description>Episodes served by the loopback host</description>\n");
        String[][] items = {{"ep1.wav", "Episode 1: First Light", "A short tone to open the show."},
                {"ep2.wav", "Episode 2: Second Wind", "A second tone, a little longer."}};
        for (String[] item : items) {
            rss.append("<item><title>").append(item[1]).append("</title><description>").append(item[2])
                    .append("</description><enclosure url=\"").append(base).append("/files/").append(item[0])
                    .append("\" type=\"audio/wav\" length=\"").append(new File(folder, item[0]).length())
                    .append("\"/></item>\n");
        }
        return rss.append("</channel></rss>\n").toString();
    }

    /** Sends the loopback files one after the other, in a loop, at BITRATE, while the client reads. */
    private void stream(HttpExchange ex) throws IOException {
        synchronized (this) {
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            uniqueListeners.add(ex.getRemoteAddress().getAddress().getHostAddress());
        }
        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        ex.sendResponseHeaders(200, 0);
        byte[] chunk = new byte[BITRATE * 1000 / 8 / 10];
        try (OutputStream out = ex.getResponseBody()) {
            File[] files = folder.listFiles((dir, name) -> name.endsWith(".wav"));
            Arrays.sort(files);
            while (true) {
                for (File file : files) {
                    synchronized (this) {
                        song = file.getName();
                    }
                    try (InputStream in = new FileInputStream(file)) {
                        for (int n; (n = in.read(chunk)) > 0; Thread.sleep(100)) {
                            out.write(chunk, 0, n);
                            out.flush();
                        }
                    }
                }
            }
        } catch (InterruptedException | IOException e) {
            // the listener went away (or the server stopped)
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
