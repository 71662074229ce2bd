/*
 * Runs three background tasks against a local HTTP server and Robolectric's shadow metadata
 * retriever. The server is set as the JVM's HTTP proxy, so any host name in a stream URL reaches
 * it. It records each request's Host header plus path in requests. Every task goes through run,
 * which waits for the background result and then idles the main looper, so the callbacks have
 * added to the shared got list before the assertions. Tag tests register metadata for a data
 * source first; a source with nothing registered is expected to give a null TrackInfo.
 */
package com.briritra.hazemsadeer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    /**
     * Six comma-separated numbers are followed by a title that itself contains a comma. The first
     * test expects them as current, online, peak, max, unique and bitrate, with the whole
     * remainder as the name.
     */
    private static final String STATUS_PAGE =
            "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>12,1,30,500,9,128,Artist - Song, Part 2</body></html>";

    private HttpServer server;
    /**
     * Synchronized because the server's handler thread adds to it while the test thread reads it.
     * It is never cleared, so it gathers every request made within one test.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * run clears this before each task, so a returned list holds only that task's deliveries.
     */
    private final List<Object> got = new ArrayList<>();

    private final StreamInfoTask.TrackCallback streamCallback = new StreamInfoTask.TrackCallback() {
        @Override
        public void onTrackInfo(ShoutcastInfo info) {
            got.add(info);
        }

        @Override
        public void onError(String html, int code) {
            // Error code and HTML are joined into one string, so a missing page reads as "-1
            // null".
            got.add(code + " " + html);
        }
    };
    /**
     * Adds the delivered TrackInfo, or null, unchanged.
     */
    private final TrackInfoCallback tagCallback = got::add;

    @Before
    public void startServer() throws Exception {
        // Like a stream server, it gives the status page only to a browser; other hosts serve
        // an ordinary page or a 404.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", (HttpExchange ex) -> {
            String host = ex.getRequestHeaders().getFirst("Host");
            requests.add(host + ex.getRequestURI().getPath());
            // String.valueOf turns a missing User-Agent into "null", so the startsWith below
            // cannot throw.
            String agent = String.valueOf(ex.getRequestHeaders().getFirst("User-Agent"));
            // Only radio.example hosts with a Mozilla agent get the status page. gone.example gets
            // a 404, and any other host gets an ordinary welcome page.
            boolean radio = host.startsWith("radio.example") && agent.startsWith("Mozilla");
            String body = radio ? STATUS_PAGE
                    : host.startsWith("gone.example") ? "<html>Not Found</html>" : "<html><body>Welcome</body></html>";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(host.startsWith("gone.example") ? 404 : 200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
        // Routes plain http connections through the local server, so names such as radio.example
        // need no DNS. The port is the free one picked when binding port 0.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopServer() {
        // Cleared so that later tests do not send traffic to a stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    @SafeVarargs
    private final <P> List<Object> run(TrackInfoTask<P, ?> task, P... params) throws Exception {
        got.clear();
        // Waits up to 10 seconds for the background work; if it takes longer, get throws and the
        // test fails.
        task.execute(params).get(10, TimeUnit.SECONDS);
        // The result callback is posted to the main looper; without idling it, got would still be
        // empty here.
        shadowOf(Looper.getMainLooper()).idle();
        return got;
    }

    @Test
    public void streamInfoReadsTheStatusPageOfTheStreamsHostAndPort() throws Exception {
        List<Object> result = run(new StreamInfoTask(streamCallback), "http://radio.example:8000/stream");

        // The stream path "/stream" is dropped: the task asks the same host and port for /7.html.
        assertEquals(Collections.singletonList("radio.example:8000/7.html"), requests);
        assertEquals(1, result.size());
        ShoutcastInfo info = (ShoutcastInfo) result.get(0);
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(30, info.peakListeners);
        assertEquals(500, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, Part 2", info.getName());
    }

    @Test
    public void pagesThatAreNotStatusPagesGoToOnErrorThenEmpty() throws Exception {
        List<Object> result = run(new StreamInfoTask(streamCallback), "http://web.example/");
        // Each failure is expected to deliver two entries: onError, then the one shared empty
        // ShoutcastInfo, checked by identity.
        assertEquals("-3 <html><body>Welcome</body></html>", result.get(0));
        assertSame(ShoutcastInfo.empty(), result.get(1));

        result = run(new StreamInfoTask(streamCallback), "http://gone.example:8000/");
        assertEquals("-1 <html>Not Found</html>", result.get(0));
        assertSame(ShoutcastInfo.empty(), result.get(1));
        assertEquals(2, result.size());
        assertEquals("gone.example:8000/7.html", requests.get(1));

        // nothing answers at all: no html
        server.stop(0);
        // With the proxy port closed, the connection fails, so no HTML arrives and the code is -1.
        result = run(new StreamInfoTask(streamCallback), "http://radio.example:8000/");
        assertEquals("-1 null", result.get(0));
        assertSame(ShoutcastInfo.empty(), result.get(1));
    }

    @Test
    public void fileInfoReadsTagsByPathOrUrlAndNullWithoutTags() throws Exception {
        // Metadata is keyed by data source, so the task must open the file by exactly this path.
        tag(DataSource.toDataSource("/sdcard/Music/one.mp3"), "Some Artist", "Some Album", "2001");
        // Null artist and album are registered, so the retriever returns null for them and only
        // the year is set.
        tag(DataSource.toDataSource("http://files.example/two.mp3", null), null, null, "1999");

        TrackInfo info = (TrackInfo) run(new FileInfoTask(tagCallback), "/sdcard/Music/one.mp3").get(0);
        assertEquals("Some Artist", info.artist);
        assertEquals("Some Album", info.album);
        assertEquals("2001", info.year);

        info = (TrackInfo) run(new FileInfoTask(tagCallback), "http://files.example/two.mp3").get(0);
        assertNull(info.artist);
        assertEquals("1999", info.year);

        // No metadata is registered for this path, so the callback is expected to get null.
        assertEquals(Collections.singletonList(null), run(new FileInfoTask(tagCallback), "/sdcard/Music/untagged.mp3"));
        // Makes opening this source throw; the task must still deliver null rather than fail.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/broken.mp3"), new IllegalArgumentException());
        assertEquals(Collections.singletonList(null), run(new FileInfoTask(tagCallback), "/sdcard/broken.mp3"));
    }

    @Test
    public void assetInfoReadsTagsThroughTheDescriptorAndNullWithoutTags() throws Exception {
        AssetFileDescriptor tagged = descriptor();
        // The key is the descriptor with offset 0 and the declared 64-byte length, which must
        // match how AssetInfoTask opens it.
        tag(DataSource.toDataSource(tagged.getFileDescriptor(), 0, tagged.getLength()), "Asset Artist", "Asset Album", "2010");

        TrackInfo info = (TrackInfo) run(new AssetInfoTask(tagCallback), tagged).get(0);
        assertEquals("Asset Artist", info.artist);
        assertEquals("Asset Album", info.album);
        assertEquals("2010", info.year);

        // A fresh descriptor has a different FileDescriptor, so it matches no registered metadata.
        assertEquals(Collections.singletonList(null), run(new AssetInfoTask(tagCallback), descriptor()));
    }

    private static void tag(DataSource source, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    private static AssetFileDescriptor descriptor() throws Exception {
        // A real 64-byte file gives ParcelFileDescriptor something to open, matching the length
        // the AssetFileDescriptor declares.
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
    }
}
