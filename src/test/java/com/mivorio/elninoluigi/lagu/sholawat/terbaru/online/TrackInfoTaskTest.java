/*
 * Tests StreamMetadataTask against a local HTTP server serving a status page, and HttpInfoTask on
 * a local file whose tags are registered with ShadowMediaMetadataRetriever. Both tasks report
 * through callbacks that append to results, so each test checks what was reported and in what
 * order. The server binds port 0 so the system picks a free port. The stream URL ends in
 * "/;stream.mp3", while the server answers only paths under /7.html, so the first test passes only
 * if the task fetches the status page derived from the stream URL.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    private HttpServer server;
    /**
     * volatile because the server's handler thread reads the page that the test thread sets.
     */
    private volatile String page;
    private final List<Object> results = new ArrayList<>();
    /**
     * onError adds the URL and the code as two entries, so an error followed by an empty result
     * makes three entries.
     */
    private final StreamMetadataTask.PlayerCallback streamCallback = new StreamMetadataTask.PlayerCallback() {
        @Override
        public void onTrackInfo(StreamStatus info) {
            results.add(info);
        }

        @Override
        public void onError(String url, int code) {
            results.add(url);
            results.add(code);
        }
    };

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // ISO-8859-1 gives one byte per character, so body.length is the exact content length
            // sent in the headers.
            byte[] body = page.getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String streamUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    private static void waitFor(AsyncTask<?, ?, ?> task) throws Exception {
        // get waits up to 10 seconds for the background work and throws TimeoutException
        // otherwise; idling then runs the posted onPostExecute, where the callbacks fire.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusPageGivesTheSevenFields() throws Exception {
        // The body holds six numbers and then the title, which keeps its own comma. Trace:
        // listeners 5, online 1, peak 9, max 100, unique 4, bitrate 128, and everything after the
        // sixth comma is the title.
        page = "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "5,1,9,100,4,128,Maher Zain - Ya Nabi, Salam Alayka</body></html>";
        waitFor(new StreamMetadataTask(streamCallback).execute(streamUrl()));

        assertEquals(1, results.size());
        StreamStatus info = (StreamStatus) results.get(0);
        assertEquals(5, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(9, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(4, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Maher Zain - Ya Nabi, Salam Alayka", info.getSongTitle());
    }

    @Test
    public void pageThatIsNoStatusPageGivesMinus3AndAnEmptyResult() throws Exception {
        // A body without the comma fields gives code -3 with the URL, followed by an empty result.
        page = "<html><body><h1>Icecast</h1>Welcome</body></html>";
        waitFor(new StreamMetadataTask(streamCallback).execute(streamUrl()));

        assertEquals(3, results.size());
        assertEquals(streamUrl(), results.get(0));
        assertEquals(-3, results.get(1));
        // assertSame: the empty result is the one shared instance from StreamStatus.empty(), not a
        // new object.
        assertSame(StreamStatus.empty(), results.get(2));
    }

    @Test
    public void unreachableHostGivesMinus1AndAnEmptyResult() throws Exception {
        String url = streamUrl();
        // Stopping the server before the task runs makes the connection fail, which is reported as
        // -1.
        server.stop(0);
        waitFor(new StreamMetadataTask(streamCallback).execute(url));

        assertEquals(3, results.size());
        assertEquals(url, results.get(0));
        assertEquals(-1, results.get(1));
        assertSame(StreamStatus.empty(), results.get(2));
    }

    private static void addTags(DataSource source) {
        // The shadow retriever returns these values for this data source; no album is registered.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Ya Habibal Qolbi");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sabyan");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
    }

    private void assertTags() {
        assertEquals(1, results.size());
        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("Ya Habibal Qolbi", info.title);
        assertEquals("Sabyan", info.artist);
        // A missing album tag ends up as an empty string, not null.
        assertEquals("", info.album);
        assertEquals("2018", info.year);
    }

    @Test
    public void fileGivesItsTags() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        addTags(DataSource.toDataSource(file.getPath()));

        // The file path serves both as the task's input and as the key for the registered tags.
        waitFor(new HttpInfoTask(results::add).execute(file.getPath()));
        assertTags();
    }
}
