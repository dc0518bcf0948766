package com.music.SalmanKhanSongs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.music.SalmanKhanSongs.stubs.StandInServer;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * This holds the result of the latest callback; each test gets a fresh instance.
     */
    private Object answer;

    /** Runs a MetadataTask for the stream url; returns the StreamMetadata, or "url code" on error. */
    private Object lookUp(String url) throws Exception {
        new MetadataTask(new MetadataTask.ResolveListener() {
            @Override
            public void onResolved(StreamMetadata metadata) {
                answer = metadata;
            }

            @Override
            public void onError(String streamUrl, int errorCode) {
                // Errors are joined as "url code" so a test can compare them with one string.
                answer = streamUrl + " " + errorCode;
            }
        }).execute(url).get(20, TimeUnit.SECONDS);
        // The callbacks are delivered through the main looper, so answer is set only after it is
        // idled here.
        shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }

    @Test
    public void readsTheStatusPageOfTheStreamsServer() throws Exception {
        // Port 0 lets the system pick any free port.
        StandInServer server = StandInServer.start(0);
        try (InputStream listener = new URL(server.url("/stream")).openStream()) {
            // Reading one byte keeps an open stream connection, so the server counts one current,
            // peak and unique listener.
            listener.read();
            StreamMetadata metadata = (StreamMetadata) lookUp(server.url("/stream"));
            assertEquals(StandInServer.STREAM_TITLE, metadata.getName());
            assertEquals(1, metadata.online);
            assertEquals(1, metadata.currentListeners);
            assertEquals(1, metadata.uniqueListeners);
            assertEquals(1, metadata.peakListeners);
            assertEquals(StandInServer.MAX_LISTENERS, metadata.maxListeners);
            assertEquals(StandInServer.BITRATE, metadata.bitrate);
        } finally {
            server.stop();
        }
    }

    @Test
    public void aWebPageInsteadOfTheStatusLineIsAnError() throws Exception {
        // This server answers every path with an HTML page, as a captive portal would.
        HttpServer portal = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        portal.createContext("/", exchange -> {
            byte[] page = "<html><body><h1>Sign in to the network</h1></body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        portal.start();
        try {
            String url = "http://localhost:" + portal.getAddress().getPort() + "/stream";
            // The expected answer is the url followed by code -1, for example ".../stream -1".
            assertEquals(url + " -1", lookUp(url));
        } finally {
            portal.stop(0);
        }
    }
}
