/*
 * Runs each playlist manager service under Robolectric with explicit intents, watches the local
 * broadcasts it sends back and reads the status it leaves in its shared preferences. Every test
 * loops over MANAGERS and hands the manager a playlist through its static setter. It then starts
 * the service through send or buildService and waits in await, which idles the main looper so
 * queued broadcasts reach the receiver and land in received. A local HttpServer, started before
 * each test, answers feed requests with the status held in feedCode. Handing over a fresh or null
 * playlist before each call keeps one step's result from leaking into the next.
 */
package com.briritra.hazemsadeer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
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

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Drives each of the five playlist managers with the intents its screen sends (LOAD, SAVE, EXPAND,
 * CANCEL) and checks the broadcasts and statuses it answers with. Podcast feeds are served by a
 * local server reached through the JVM's http proxy settings.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * Extra keys share this one prefix for every manager, while action and broadcast names carry
     * the screen, as built by Manager.name.
     */
    private static final String EXTRA = "com.briritra.hazemsadeer.PlaylistManager.extra.";

    /** A manager, the static hand-over its screen uses, and the expandable arrays it is given. */
    private static final class Manager {
        /**
         * Screen name that prefixes every action and broadcast name of this manager, and also its
         * saved file name and preferences name.
         */
        final String screen;
        final Class<? extends IntentService> type;
        /**
         * Sets the static playlist the manager reads when it starts, so a test can seed or clear
         * it; result reads back what the manager left there.
         */
        final Consumer<Playlist> handOver;
        final Supplier<Playlist> result;
        /**
         * Four array resource ids in the order files, titles, descriptions, types, which expand()
         * sends as extras by index.
         */
        final int[] arrays;

        Manager(String screen, Class<? extends IntentService> type, Consumer<Playlist> handOver,
                Supplier<Playlist> result, int... arrays) {
            this.screen = screen;
            this.type = type;
            this.handOver = handOver;
            this.result = result;
            this.arrays = arrays;
        }

        /**
         * Builds a per-screen name; for example name("broadcast", "ERROR") on the Audio592464
         * entry gives com.briritra.hazemsadeer.Audio592464.PlaylistManager.broadcast.ERROR.
         */
        String name(String kind, String what) {
            return "com.briritra.hazemsadeer." + screen + ".PlaylistManager." + kind + "." + what;
        }
    }

    /**
     * The expand test tells the two feeds apart by comparing Manager.arrays with this array by
     * reference, so entries must share these instances rather than copies.
     */
    private static final int[] FEED_464 = {R.array.Audio592464_track_files, R.array.Audio592464_track_titles,
            R.array.Audio592464_track_descriptions, R.array.Audio592464_track_types};
    private static final int[] FEED_468 = {R.array.Audio592468_track_files, R.array.Audio592468_track_titles,
            R.array.Audio592468_track_descriptions, R.array.Audio592468_track_types};

    // Audio592464 and Audio592468 have the expandable playlists; the other managers expand one of them.
    private static final Manager[] MANAGERS = {
            new Manager("Audio592464", Audio592464_PlaylistManager.class,
                    Audio592464_PlaylistManager::setLoadedPlaylist, Audio592464_PlaylistManager::getLoadedPlaylist, FEED_464),
            new Manager("Audio592465", Audio592465_PlaylistManager.class,
                    Audio592465_PlaylistManager::setPlaylist, Audio592465_PlaylistManager::getPlaylist, FEED_464),
            new Manager("Audio592468", Audio592468_PlaylistManager.class,
                    Audio592468_PlaylistManager::setCurrentPlaylist, Audio592468_PlaylistManager::getCurrentPlaylist, FEED_468),
            new Manager("Audio592471", Audio592471_PlaylistManager.class,
                    Audio592471_PlaylistManager::setCurrentPlaylist, Audio592471_PlaylistManager::getCurrentPlaylist, FEED_468),
            new Manager("Audio592473", Audio592473_PlaylistManager.class,
                    Audio592473_PlaylistManager::setPendingPlaylist, Audio592473_PlaylistManager::takePlaylist, FEED_464),
    };

    /**
     * Three items: two with an audio enclosure and one without, so expansion should keep only two.
     * The first item also has an itunes:title, and the channel has both an itunes:image and a
     * plain image, letting the expand test check which title and image win.
     */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Test talks</title><description>Talks for tests</description><language>ar</language>"
            + "<itunes:author>Test Author</itunes:author><itunes:category text=\"Education\"/>"
            + "<itunes:image href=\"http://img.example-host.test/cover.png\"/>"
            + "<image><url>http://img.example-host.test/small.png</url><title>Logo</title></image>"
            + "<item><title>Episode 1</title><itunes:title>Ignored</itunes:title><description>First</description>"
            + "<enclosure url=\"http://audio.example-host.test/ep1.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
            + "<item><title>Episode 2</title><description>Second</description>"
            + "<enclosure url=\"http://audio.example-host.test/ep2.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
            + "<item><title>Text only</title><description>No audio</description></item>"
            + "</channel></rss>";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the receiver got, in arrival order; send clears it before starting a service
     * and await removes the one it returns.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            received.add(intent);
        }
    };
    private HttpServer server;
    /**
     * Read on the server's handler thread and written by the test thread, hence volatile; JUnit
     * makes a new instance per test, so each test starts at 200 again.
     */
    private volatile int feedCode = 200;

    @Before
    public void startFeedServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the proxy setting.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                // Only the path ending is checked, so the host in the feed URL doesn't matter; any
                // other path gets 404.
                final boolean isFeed = exchange.getRequestURI().getPath().endsWith("/feed.xml");
                final byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
                // A length of -1 sends no body: feedCode 500 gives status 500 with an empty
                // response, and only a 200 on the feed path sends the FEED bytes.
                exchange.sendResponseHeaders(isFeed ? feedCode : 404, isFeed && feedCode == 200 ? body.length : -1);
                if (isFeed && feedCode == 200) {
                    exchange.getResponseBody().write(body);
                }
            } finally {
                exchange.close();
            }
        });
        server.start();
        // Routes the JVM's plain http connections to the local server, so the feed hosts need not
        // exist; the properties are cleared after each test.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        final IntentFilter filter = new IntentFilter();
        // An IntentFilter matches only intents whose categories it lists in full, so DEFAULT is
        // added in case the broadcasts carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (Manager m : MANAGERS) {
            // Registers the five broadcast names of all five managers on one receiver, so any test
            // can await any of them.
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(m.name("broadcast", b));
            }
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void stopFeedServer() {
        // Cleared so later tests in the same JVM don't send http through the stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        server.stop(0);
    }

    @Test
    public void savedPlaylistLoadsWhileFreshAndNotWhenStaleOrMissing() throws Exception {
        for (Manager m : MANAGERS) {
            final String file = m.screen + "_playlist.json";
            // Every manager is given the same Audio592473 tracks; the third one, at current index
            // 2, is expected to be live after reloading.
            final Playlist playlist = new Playlist.PlaylistBuilder(context).addTracks(context,
                    R.array.Audio592473_track_files, R.array.Audio592473_track_titles,
                    R.array.Audio592473_track_descriptions, R.array.Audio592473_track_types).build();
            playlist.id = m.screen + "/playlist";
            playlist.setCurrentIndex(2);
            m.handOver.accept(playlist);
            Intent saved = send(m, intent(m, "SAVE").putExtra(EXTRA + "FILENAME", file), "PLAYLIST_SAVED");
            assertEquals(m.screen, file, saved.getStringExtra(EXTRA + "FILENAME"));
            assertEquals(m.screen, "SAVED", status(m));

            // Clearing the static playlist makes the next result come only from the file.
            m.handOver.accept(null);
            // A max age of one day, 24 × 60 × 60 × 1000 = 86,400,000 ms, is far above the file's
            // age, so FRESH is expected.
            send(m, load(m, file, 24 * 60 * 60 * 1000L), "PLAYLIST_LOADED");
            final Playlist loaded = m.result.get();
            assertEquals(m.screen, "FRESH", status(m));
            assertEquals(m.screen, playlist.id, loaded.id);
            assertTrue(m.screen, loaded.hasSameItems(playlist));
            assertEquals(m.screen, 2, loaded.getCurrentIndex());
            assertTrue(m.screen, loaded.getItem(2).mediaType.isLive());

            // After 30 ms the file is older than the 10 ms limit used next, so the same file now
            // answers STALE in the broadcast's STATUS extra.
            Thread.sleep(30);
            Intent stale = send(m, load(m, file, 10L), "PLAYLIST_NOT_LOADED");
            assertEquals(m.screen, "STALE", stale.getStringExtra(EXTRA + "STATUS"));
            Intent missing = send(m, load(m, "none.json", 10L), "PLAYLIST_NOT_LOADED");
            assertEquals(m.screen, "NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void expandTurnsTheFeedIntoEpisodesAndSavesThem() throws Exception {
        for (Manager m : MANAGERS) {
            final String file = m.screen + "_playlist.json";
            m.handOver.accept(screenPlaylist(m));
            // SAVE_AFTER_EXPANDING is set in expand(), so a PLAYLIST_SAVED broadcast follows this
            // one.
            send(m, expand(m, file), "PLAYLIST_EXPANDED");
            final Playlist expanded = m.result.get();
            // The channel's title, description, itunes author, itunes image and category become
            // playlist fields; the image must be the itunes:image, not the plain image element.
            assertEquals(m.screen, "Test talks", expanded.title);
            assertEquals(m.screen, "Talks for tests", expanded.description);
            assertEquals(m.screen, "Test Author", expanded.author);
            assertEquals(m.screen, "http://img.example-host.test/cover.png", expanded.imageUrl);
            assertEquals(m.screen, "Education", expanded.category);
            // a tap on the player's notification opens the screen that owns the playlist
            assertEquals(m.screen, "com.briritra.hazemsadeer." + m.screen, expanded.ownerClass);
            // the feed's place in the list is taken by its two episodes with audio
            final int feed = m.arrays == FEED_464 ? 1 : 0;
            // With n entries in the files array, one feed entry gives way to two episodes, n − 1 +
            // 2 = n + 1; the text-only item adds nothing.
            assertEquals(m.screen, context.getResources().getStringArray(m.arrays[0]).length + 1, expanded.size());
            // Episode titles come from the plain title, not the itunes:title.
            assertEquals(m.screen, "Episode 1", expanded.getItem(feed).title);
            assertEquals(m.screen, "http://audio.example-host.test/ep2.mp3", expanded.getItem(feed + 1).uri);
            assertTrue(m.screen, expanded.getItem(feed + 1).isCacheable());

            // A null intent starts nothing and leaves received intact, so a save broadcast that
            // has already arrived is still found.
            send(m, null, "PLAYLIST_SAVED");
            m.handOver.accept(null);
            // The test expects a max age of 0 not to reject the file just saved.
            send(m, load(m, file, 0L), "PLAYLIST_LOADED");
            assertTrue(m.screen, m.result.get().hasSameItems(expanded));
            assertEquals(m.screen, "Test Author", m.result.get().author);
        }
    }

    @Test
    public void feedThatFailsGivesErrorExpanding() throws Exception {
        // Every manager in this test gets status 500 with no body from the feed server.
        feedCode = 500;
        for (Manager m : MANAGERS) {
            final Playlist source = screenPlaylist(m);
            m.handOver.accept(source);
            Intent error = send(m, expand(m, m.screen + "_playlist.json"), "ERROR");
            assertEquals(m.screen, "ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
            // After a failed expansion the manager's playlist must still equal the one handed
            // over.
            assertEquals(m.screen, source, m.result.get());
            assertEquals(m.screen, "ERROR_EXPANDING", status(m));
        }
    }

    @Test
    public void cancelStopsAFeedFetchUnderWay() throws Exception {
        for (Manager m : MANAGERS) {
            final CountDownLatch requested = new CountDownLatch(1);
            final CountDownLatch release = new CountDownLatch(1);
            // Swaps in a handler that signals when the fetch arrives and then holds the exchange
            // open for up to 20 s, keeping the fetch in progress.
            server.removeContext("/");
            server.createContext("/", exchange -> {
                requested.countDown();
                try {
                    release.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                    // stopping
                }
                exchange.close();
            });
            m.handOver.accept(screenPlaylist(m));
            // Cleared here because this test starts the service itself instead of through send.
            received.clear();
            final ServiceController<? extends IntentService> service =
                    Robolectric.buildService(m.type, expand(m, m.screen + "_playlist.json")).create().startCommand(0, 1);
            assertTrue(m.screen, requested.await(20, TimeUnit.SECONDS));
            // The CANCEL intent goes to the same controller, so it reaches the service instance
            // whose fetch is blocked, with start id 2.
            service.withIntent(intent(m, "CANCEL")).startCommand(0, 2);
            Intent error = await(m, "ERROR");
            assertEquals(m.screen, "CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
            // Frees the blocked handler so the server thread is not held into the next manager's
            // run.
            release.countDown();
        }
    }

    /** The playlist a screen hands over before EXPAND: its id, no tracks yet. */
    private Playlist screenPlaylist(Manager m) {
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        // For Audio592464, substring(5) drops the five letters of Audio, giving the id
        // Audio592464/playlist_1032004_845013_592464.
        builder.id = m.screen + "/playlist_1032004_845013_" + m.screen.substring(5);
        builder.ownerClass = "com.briritra.hazemsadeer." + m.screen;
        return builder.build();
    }

    private Intent intent(Manager m, String action) {
        // An explicit intent: the action is named for the screen, there is no data URI, and the
        // component is the manager class.
        return new Intent(m.name("action", action), null, context, m.type);
    }

    private Intent load(Manager m, String file, long maxAge) {
        // FILENAME names the saved file and MAX_AGE_MILLISECS the greatest age at which it still
        // counts as fresh.
        return intent(m, "LOAD").putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand(Manager m, String file) {
        return intent(m, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", m.arrays[0])
                .putExtra(EXTRA + "TITLES_RES_ID", m.arrays[1]).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", m.arrays[2])
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", m.arrays[3]).putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private String status(Manager m) {
        // Mode 0 is MODE_PRIVATE; the result is null if the manager never wrote STATUS.
        return context.getSharedPreferences("com.briritra.hazemsadeer." + m.screen + ".PlaylistManager", 0)
                .getString("STATUS", null);
    }

    /** Starts the manager with the intent (if any) and waits for the named broadcast. */
    private Intent send(Manager m, Intent intent, String broadcast) throws InterruptedException {
        if (intent != null) {
            // Dropping earlier broadcasts keeps one from a previous step from matching this wait.
            received.clear();
            // buildService makes a new service instance on every call; startCommand passes flags 0
            // and start id 1.
            Robolectric.buildService(m.type, intent).create().startCommand(0, 1);
        }
        return await(m, broadcast);
    }

    private Intent await(Manager m, String broadcast) throws InterruptedException {
        final String action = m.name("broadcast", broadcast);
        // Polls every 10 ms for up to 20 s.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            // LocalBroadcastManager hands broadcasts to receivers through the main looper, which
            // this test drives by idling it; without this, received would stay empty.
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent i : received) {
                if (action.equals(i.getAction())) {
                    // Returning right after the removal avoids iterating over the changed list,
                    // and consumes the broadcast so a later await needs a new one.
                    received.remove(i);
                    return i;
                }
            }
        }
        fail(m.screen + ": no " + broadcast);
        // Unreached, since fail throws; the compiler still needs a return.
        return null;
    }
}
