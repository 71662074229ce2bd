/*
 * Exercises AudioCacheService end to end under Robolectric. Intents start the service, and it
 * starts helper services (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater)
 * that Robolectric only records, so the test runs each one by hand through nextStarted and run.
 * Downloads go to a local HttpServer reached through the HTTP proxy properties. It serves 40000
 * patterned bytes, an HTML answer for /page.mp3 and an endless trickle for /slow.mp3. Results
 * arrive as local broadcasts collected in received, and waitFor idles the main looper while
 * background work finishes.
 */
package com.briritra.hazemsadeer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix shared by every action, broadcast and extra name the service uses.
     */
    private static final String P = "com.briritra.hazemsadeer.";
    /**
     * The .invalid top-level name never resolves, so requests reach the local server only through
     * the proxy properties set in setUp.
     */
    private static final String HOST = "http://media.cache-test.invalid";
    private static final String TRACK = HOST + "/track.mp3";
    /**
     * setUp fills it with each index cast to a byte, so any offset mismatch shows up in the byte
     * comparison.
     */
    private static final byte[] AUDIO = new byte[40000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Counted down in tearDown to end the slow download's endless loop.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * The Accept header of each request, in arrival order; its size counts the requests the server
     * got.
     */
    private final List<String> acceptHeaders = new ArrayList<>();
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Rising start ids for commands sent to the main service.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) i;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
            // Only /page.mp3 is answered as HTML; every other path is answered as audio/mpeg.
            boolean html = path.equals("/page.mp3");
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // The slow path announces 100 times the body length, so the client keeps waiting for
            // more data.
            exchange.sendResponseHeaders(200, path.equals("/slow.mp3") ? 100 * AUDIO.length : AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
                out.flush();
                // A slow download goes on in small pieces until the test ends.
                while (path.equals("/slow.mp3") && !release.await(20, TimeUnit.MILLISECONDS)) {
                    out.write(AUDIO, 0, 100);
                    out.flush();
                }
            } catch (Exception ignored) {
            }
        });
        server.start();
        // These properties are process-wide, so tearDown must clear them.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));

        IntentFilter filter = new IntentFilter();
        // One filter catches every broadcast the tests wait for, including the loader's own LOADED
        // action.
        for (String name : new String[] {"SAVED", "LOADED", "ERROR", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        filter.addAction(P + "AudioCacheLoader.broadcast.LOADED");
        // Lets broadcasts that carry the default category match; intents without categories match
        // either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The service is only created, not started; each test sends its own commands.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // Released first so the slow handler can return before the server stops.
        release.countDown();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
        for (String name : new String[] {"audio_cache.dat", "first.dat", "second.dat", "Audio592465_cache.dat"}) {
            // Resets the static registration for every cache file name the tests touch, so each
            // test starts without them.
            AudioCacheService.registerCacheMap(name, null);
        }
    }

    @Test
    public void downloadIsCachedThenAnsweredFromCacheThenDeleted() throws Exception {
        start(controller, "DOWNLOAD", TRACK);
        // The service only records the downloader start; running it here performs the fetch.
        run(nextStarted(FileDownloader.class));
        Intent downloaded = await("AudioCache.broadcast.DOWNLOADED");

        File file = new File(service.getItemPath(TRACK));
        assertEquals(file.getPath(), downloaded.getStringExtra(P + "extra.TO_PATH"));
        assertEquals(new File(app.getCacheDir(), "audio"), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        // The download asks for audio only.
        assertEquals("audio/*", acceptHeaders.get(0));
        assertTrue(service.getCacheItem(TRACK).cached);
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(TRACK).status);

        // A second download of a cached track is answered at once: no helper starts and no request
        // reaches the server.
        start(controller, "DOWNLOAD", TRACK);
        assertEquals(file.getPath(), await("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, acceptHeaders.size());
        assertTrue("no download runs, so no download notification", shadowOf(service).isForegroundStopped());

        start(controller, "DELETE", TRACK);
        assertEquals(TRACK, await("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.getCacheItem(TRACK).cached);
        // Deleting returns the entry to READY rather than dropping it.
        assertEquals(CacheItem.Status.READY, service.getCacheItem(TRACK).status);
    }

    @Test
    public void overwriteDownloadsAgain() throws Exception {
        // An entry and a 3-byte file already exist, so only the OVERWRITE extra makes the service
        // fetch again.
        service.cacheMap.setPath(TRACK, service.cacheMap.createFilePath(TRACK));
        File file = new File(service.getItemPath(TRACK));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});

        Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", TRACK)
                .putExtra(P + "extra.OVERWRITE", true);
        controller.withIntent(intent).startCommand(0, ++startId);
        run(nextStarted(FileDownloader.class));
        await("AudioCache.broadcast.DOWNLOADED");
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void htmlAnswerEndsInError() throws Exception {
        start(controller, "DOWNLOAD", HOST + "/page.mp3");
        run(nextStarted(FileDownloader.class));
        Intent error = await("AudioCache.broadcast.ERROR");
        assertEquals(HOST + "/page.mp3", error.getStringExtra(P + "extra.FILE"));
        // The server sends text/html with a charset, but the message names only the media type.
        assertEquals("Unacceptable content type text/html", error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(HOST + "/page.mp3").status);
        // The rejected answer leaves no partial file in the audio folder.
        assertFalse(new File(service.getItemPath(HOST + "/page.mp3")).getParentFile().list().length > 0);
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String slow = HOST + "/slow.mp3";
        start(controller, "DOWNLOAD", slow);
        // The trickle keeps this download running, so the cancel finds it mid-transfer.
        ServiceController<FileDownloader> downloader = run(nextStarted(FileDownloader.class));
        await("AudioCache.broadcast.DOWNLOADING");
        assertEquals(CacheItem.Status.DOWNLOADING, service.getCacheItem(slow).status);

        service.cancelDownload(slow);
        // cancelDownload sends a new command to FileDownloader, and it is fed to the instance
        // already running rather than to a fresh one.
        downloader.withIntent(nextStarted(FileDownloader.class)).startCommand(0, 2);
        waitFor(() -> service.getCacheItem(slow).status == CacheItem.Status.CANCELLED);
        // The cancelled download leaves no file behind.
        assertEquals(0, new File(service.getItemPath(slow)).getParentFile().list().length);
    }

    @Test
    public void savedCacheIsLoadedBackInANewService() throws Exception {
        service.setItemCached(TRACK, true);
        service.cacheMap.setPath(TRACK, "/cache/audio/a.mp3");
        service.setItemStatus(TRACK, CacheItem.Status.DOWNLOADED);
        controller.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "audio_cache.dat"))
                .startCommand(0, ++startId);
        run(nextStarted(AudioCacheSaver.class));
        assertEquals("audio_cache.dat", await("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
        // Destroying the service and unregistering the name makes the second service read the file
        // from disk.
        controller.destroy();
        AudioCacheService.registerCacheMap("audio_cache.dat", null);

        ServiceController<AudioCacheService> second = Robolectric.buildService(AudioCacheService.class).create();
        second.withIntent(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "audio_cache.dat"))
                .startCommand(0, 1);
        run(nextStarted(AudioCacheLoader.class));
        await("AudioCacheLoader.broadcast.LOADED");
        second.get().setCurrentFile("audio_cache.dat");

        CacheItem item = second.get().getCacheItem(TRACK);
        assertTrue(item.cached);
        assertEquals("/cache/audio/a.mp3", item.path);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        // Loading starts no further helper.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void changeWhileASaveIsUnderWayIsSavedByTheNextSave() throws Exception {
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "audio_cache.dat");
        controller.withIntent(save).startCommand(0, ++startId);
        Intent saver = nextStarted(AudioCacheSaver.class);
        // the change comes later than the save's start, on the looper's clock and the real one
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        Thread.sleep(10);
        // This change falls after the save began, so it must still count as unsaved once that save
        // ends.
        service.setItemStatus(TRACK, CacheItem.Status.QUEUED);
        run(saver);
        await("AudioCache.broadcast.SAVED");

        // With ONLY_IF_CHANGED, the saver starts again only because the change above is still
        // pending.
        controller.withIntent(new Intent(save).putExtra(P + "extra.ONLY_IF_CHANGED", true)).startCommand(0, ++startId);
        assertEquals(AudioCacheSaver.class.getName(), nextStarted(AudioCacheSaver.class).getComponent().getClassName());
    }

    @Test
    public void entriesGatheredBeforeTheFirstCacheFileCarryOver() throws Exception {
        // An entry is added before any cache file is chosen.
        service.cacheMap.setPath(TRACK, "/cache/audio/a.mp3");
        service.setCurrentFile("first.dat");
        run(nextStarted(AudioCacheLoader.class));
        // first.dat does not exist, so loading it reports ERROR.
        await("AudioCache.broadcast.ERROR");
        // The entry made before the failed load is kept.
        assertEquals("/cache/audio/a.mp3", service.getItemPath(TRACK));
    }

    @Test
    public void oldCacheFileIsMergedIntoTheCurrentOneAndDeleted() throws Exception {
        String other = HOST + "/other.mp3";
        File replaced = new File(app.getCacheDir(), "replaced.mp3");
        Files.write(replaced.toPath(), AUDIO);
        // The old map points TRACK at a real file and has other as cached with a path.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPath(TRACK, replaced.getPath());
        old.setCached(other, true);
        old.setPath(other, "/cache/audio/old.mp3");
        // Written under the old file name so the merge can read it.
        AudioCacheSaver.save(app, "Audio592465_cache.dat", old);

        service.setCurrentFile("audio_cache.dat");
        run(nextStarted(AudioCacheLoader.class));
        // audio_cache.dat does not exist either, so the current map starts from the entries made
        // after this.
        await("AudioCache.broadcast.ERROR");
        service.cacheMap.setPath(TRACK, "/cache/audio/new.mp3");
        service.setItemStatus(other, CacheItem.Status.QUEUED);

        service.mergeCacheFile("Audio592465_cache.dat");
        run(nextStarted(AudioCacheLoader.class));
        await("AudioCache.broadcast.LOADED");
        // The current entries win; a file no entry points to any more is deleted.
        assertEquals(replaced.getPath(), await("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(replaced.exists());
        assertEquals("/cache/audio/new.mp3", service.getItemPath(TRACK));
        // An entry without a path only brings its status.
        assertEquals("/cache/audio/old.mp3", service.getItemPath(other));
        assertTrue(service.getCacheItem(other).cached);
        assertEquals(CacheItem.Status.QUEUED, service.getCacheItem(other).status);
        // The old cache file disappears once the merge is done; it is polled because it may lag
        // the broadcasts.
        waitFor(() -> !app.getFileStreamPath("Audio592465_cache.dat").exists());

        // Merging a file that no longer exists starts no loader.
        service.mergeCacheFile("Audio592465_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForAnEarlierCacheFileIsStoredInThatFile() throws Exception {
        service.setCurrentFile("first.dat");
        start(controller, "DOWNLOAD", TRACK);
        // The current file changes while the download has not yet run.
        service.setCurrentFile("second.dat");
        run(nextStarted(FileDownloader.class));
        // Because the current file changed, the result reaches first.dat through
        // AudioCacheUpdater.
        run(nextStarted(AudioCacheUpdater.class));
        String path = await("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");

        // The current map, for second.dat, never gets the entry.
        assertFalse(service.hasItem(TRACK));
        AudioCacheMap first = AudioCacheLoader.load(app, "first.dat");
        assertTrue(first.getItem(TRACK).cached);
        assertEquals(path, first.getPath(TRACK));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getStatus(TRACK));
    }

    /**
     * Sends one command to the main service with the given action and uri, each with a new start
     * id.
     */
    private void start(ServiceController<AudioCacheService> c, String action, String uri) {
        c.withIntent(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", uri)).startCommand(0, ++startId);
    }

    // Robolectric only records started services: wait for the next one of the given class, skipping others.
    private Intent nextStarted(Class<? extends Service> type) throws InterruptedException {
        // A one-slot array lets the lambda keep the match.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // Pulls recorded starts until the wanted class appears; the ones skipped are consumed
            // and lost.
            for (Intent intent; found[0] == null && (intent = shadowOf(app).getNextStartedService()) != null; ) {
                if (intent.getComponent().getClassName().equals(type.getName())) found[0] = intent;
            }
            return found[0] != null;
        });
        return found[0];
    }

    @SuppressWarnings("unchecked")
    private <T extends Service> ServiceController<T> run(Intent intent) throws Exception {
        // The intent names the service class, and building the service with that intent gives the
        // command the same extras.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // Each helper runs as a new instance with start id 1: create, then one startCommand.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    private Intent await(String action) throws InterruptedException {
        waitFor(() -> received.stream().anyMatch(i -> i.getAction().equals(P + action)));
        // Returns the first matching broadcast, so a repeated action yields the earliest one.
        return received.stream().filter(i -> i.getAction().equals(P + action)).findFirst().get();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 1000 times with 10 ms sleeps, about ten seconds, and idles the main looper
        // each round so posted broadcasts are delivered.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The final check fails the test if the condition never held.
        assertTrue(condition.getAsBoolean());
    }
}
