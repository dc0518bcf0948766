package com.music.SalmanKhanSongs.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the remote hosts the playlists point at: the web host of the http "file" tracks and a
 * Shoutcast v1 radio server for the live "stream" tracks. It runs on localhost only.
 *
 * What it serves (port 8765, or the port given to start(int); 0 = any free port):
 *   GET /audio/NAME  the file NAME from the app's assets directory (src/main/assets), Content-Type audio/x-wav;
 *                    404 (text/plain) when absent.
 *   GET /stream      a live WAV stream (8 kHz, 16-bit mono PCM = 128 kbps, a 440 Hz tone) that never ends
 *                    while the client reads; Content-Type audio/x-wav.
 *   GET /7.html      the Shoutcast v1 status page of that stream, computed from the server's own state:
 *                    <html><body>CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>
 *                    current = open /stream connections, peak = most at once, max = 32, unique = distinct client
 *                    addresses among the open ones, status = 1, bitrate = 128, title = STREAM_TITLE.
 *   GET /            a text/html page (what a web page or captive portal answers instead of audio).
 *   anything else    404.
 * Tests: StandInServer s = StandInServer.start(0); ... s.url("/audio/x.wav") ...; s.stop();
 * Manual run: java -cp target/classes com.music.SalmanKhanSongs.stubs.StandInServer   (from the project root)
 */
public class StandInServer {
    private static final int DEFAULT_PORT = 8765;
    public static final String STREAM_TITLE = "Stand-in Radio - 440 Hz Tone";
    public static final int MAX_LISTENERS = 32;
    public static final int BITRATE = 128;
    private static final int SAMPLE_RATE = 8000;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File assetsDir;
    private final List<InetAddress> listeners = new ArrayList<InetAddress>();
    private int peakListeners;
    private volatile boolean running = true;

    private StandInServer(int port, File assetsDir) throws IOException {
        this.assetsDir = assetsDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static StandInServer start() throws IOException {
        return start(DEFAULT_PORT);
    }

    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port, new File("src/main/assets"));
    }

    public String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        running = false;
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/stream")) {
                stream(exchange);
            } else if (path.equals("/7.html")) {
                send(exchange, 200, "text/html", statusPage());
            } else if (path.equals("/")) {
                send(exchange, 200, "text/html", "<html><body><h1>Stand-in server</h1>"
                        + "<a href=\"/stream\">stream</a> <a href=\"/7.html\">status</a></body></html>");
            } else if (path.startsWith("/audio/")) {
                File file = new File(assetsDir, path.substring(7));
                if (file.isFile()) {
                    exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
                    exchange.sendResponseHeaders(200, file.length());
                    try (OutputStream out = exchange.getResponseBody()) {
                        Files.copy(file.toPath(), out);
                    }
                } else {
                    send(exchange, 404, "text/plain", "Not found: " + path);
                }
            } else {
                send(exchange, 404, "text/plain", "Not found: " + path);
            }
        } finally {
            exchange.close();
        }
    }

    private synchronized String statusPage() {
        return "<html><body>" + listeners.size() + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                + new HashSet<InetAddress>(listeners).size() + "," + BITRATE + "," + STREAM_TITLE + "</body></html>";
    }

    private void stream(HttpExchange exchange) throws IOException {
        InetAddress client = exchange.getRemoteAddress().getAddress();
        synchronized (this) {
            listeners.add(client);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(wavHeader());
            byte[] chunk = new byte[SAMPLE_RATE / 10 * 2];
            long sample = 0;
            while (running) {
                for (int i = 0; i < chunk.length; i += 2, sample++) {
                    short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / SAMPLE_RATE));
                    chunk[i] = (byte) v;
                    chunk[i + 1] = (byte) (v >> 8);
                }
                out.write(chunk);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away, or the server stops
        } finally {
            synchronized (this) {
                listeners.remove(client);
            }
        }
    }

    /** A WAV header whose sizes say "as long as it gets". */
    private static byte[] wavHeader() {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        b.putInt(16).putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
                .putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
        return b.array();
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = start();
        System.out.println("Stand-in server on " + s.url("/") + " (Ctrl-C stops it)");
    }
}
