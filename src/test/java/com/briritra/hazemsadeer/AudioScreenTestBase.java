/*
 * Drives each audio screen end to end under Robolectric. Setup starts a local HTTP server, fixes
 * every player's length at 60000 ms and tags assets and files. It also binds one AudioService,
 * whose binder every screen receives from bindService. Tests enter through launch() or start(),
 * and after each UI step call pump(), which idles the main looper and runs the services the app
 * started until a condition holds or 20 s pass. The static feedEpisodes and the proxy properties
 * are shared with the server thread and are reset after each test; requests is never cleared.
 * Subclasses supply screen() and expectedTitles(), which the job tests use to pick rows and
 * predict what the screen shows.
 */
package com.briritra.hazemsadeer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * The jobs of an audio screen, driven through its UI from the home screen: the shared layout and
 * menu ids, the rows' click and long-press (context menu) paths. The real AudioService is bound;
 * started services run here (playlist managers) or are recorded (SetRingtoneService). A local
 * server, reached through the JVM's http proxy settings, serves podcast feeds (FEED_EPISODES) and
 * stream status pages (STREAM_SONG). Every track plays 60 s; every file and asset is tagged with
 * TAGS. A subclass (Audio5924NNTest) names its screen and the rows it lists; where its screen
 * differs it overrides a job test (with @Test again) or adds its own, using launch()/start(),
 * pump(), rows(), item(), click(), menu() and contextMenu().
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AudioScreenTestBase {
    /**
     * Titles the served feed gives its first two items; the handler names any further item
     * "Episode N" counting from 1, so a count of 3 adds a row "Episode 3".
     */
    public static final String[] FEED_EPISODES = {"Episode one", "Episode two"};
    /**
     * The status page ends with this song; the track-info test expects it after a live row's title
     * and a blank line.
     */
    public static final String STREAM_SONG = "Song of the test";
    /**
     * Artist, album and year in that order, as tag() attaches them; the track-info test compares
     * the dialog's three fields with this array.
     */
    public static final String[] TAGS = {"Test Artist", "Test Album", "2020"};
    /** The number of episodes the feeds have; below 0 they are not found. */
    static volatile int feedEpisodes = 2;
    /**
     * Every request path the server got, appended under a lock on the list; the restart test
     * compares its size before and after a relaunch to show that no feed was fetched again.
     */
    static final List<String> requests = new ArrayList<>();

    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by pump() with started-service intents that are neither AudioService nor a playlist
     * manager, in start order; the ringtone test expects exactly three here.
     */
    protected final List<Intent> ringtoneIntents = new ArrayList<>();
    /**
     * Set by start(); tests use it to drive the screen's lifecycle (pause, stop, start, destroy).
     */
    protected ActivityController<? extends Activity> controller;
    protected Activity activity;
    /**
     * The same instance whose binder the screens receive, so tests read the player state the
     * screen sees.
     */
    protected AudioService service;
    /**
     * Kept so pump() can feed AudioService start commands to the already created instance.
     */
    private ServiceController<AudioService> serviceController;
    private HttpServer server;

    /** The screen under test. */
    protected abstract Class<? extends Activity> screen();

    /** The titles of the rows the screen lists (a podcast feed gives FEED_EPISODES). */
    protected abstract List<String> expectedTitles();

    @Before
    public void setUpServicesAndServer() throws Exception {
        // The server starts first, so the proxy properties exist before any screen or service is
        // created.
        server = serve();
        // Every data source reports a 60000 ms length, which is why a finished track needs 61 s of
        // idling and the total time reads "1:00".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Every asset file descriptor maps to the one data source "asset", so a single tag() call
        // covers all assets.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        tag(DataSource.toDataSource("asset"));
        // Mounted storage, so file rows and the storage steps of the ringtone path are not
        // refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        serviceController = bindAudioService(app);
        service = serviceController.get();
    }

    @After
    public void stopServer() {
        // Clearing the proxy keeps later code in this JVM from routing HTTP to a port that is
        // about to close.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
        feedEpisodes = 2;
        // Resets DataSource's static state, which setUp changed with the descriptor transform.
        DataSource.reset();
    }

    /** Serves feeds and status pages on 127.0.0.1 and points the JVM's http proxy at it. */
    static HttpServer serve() throws Exception {
        // Port 0 lets the system choose a free port, read back when the proxy port is set; the
        // second 0 asks for the default backlog.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One context at "/" answers every request, and the answer depends on the path alone,
        // since the proxy delivers requests for any host here.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The handler runs on the server's thread while tests read the list, hence the lock.
            synchronized (requests) {
                requests.add(path);
            }
            StringBuilder body = new StringBuilder();
            // Any path ending in ".xml" is a feed while feedEpisodes is 0 or more; at -1 the body
            // stays empty and the reply is 404, which is how an unreadable feed is made.
            if (path.endsWith(".xml") && feedEpisodes >= 0) {
                body.append("<rss version=\"2.0\"><channel><title>Test feed</title>");
                for (int i = 0; i < feedEpisodes; i++) {
                    String title = i < FEED_EPISODES.length ? FEED_EPISODES[i] : "Episode " + (i + 1);
                    // Each item carries an audio/mpeg enclosure whose file name is numbered from
                    // 1, matching the "Episode N" titles.
                    body.append("<item><title>").append(title).append("</title><enclosure url=\"http://audio.example-host.test/ep")
                            .append(i + 1).append(".mp3\" type=\"audio/mpeg\"/></item>");
                }
                body.append("</channel></rss>");
            } else if (path.equals("/7.html")) {
                body.append("<html><body>12,1,30,100,8,128,").append(STREAM_SONG).append("</body></html>");
            }
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            // An empty body becomes 404 with length -1, meaning no body; otherwise 200 with the
            // exact byte count, so writing zero bytes afterwards is harmless.
            exchange.sendResponseHeaders(bytes.length > 0 ? 200 : 404, bytes.length > 0 ? bytes.length : -1);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // Set only after start() so the bound port is known; the port the system chose is read
        // from the server address.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    /** Creates the AudioService and hands its binder to the screens' bindService. */
    static ServiceController<AudioService> bindAudioService(Application app) {
        // create() runs onCreate only; the service gets no start command until runStartedServices
        // hands it one.
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        // Any bindService for this component now gets this same binder, so every screen and the
        // test share one service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                controller.get().onBind(new Intent(app, AudioService.class)));
        return controller;
    }

    /** Runs the services the app started: AudioService's commands, the playlist managers. */
    static void runStartedServices(Application app, ServiceController<AudioService> audio, List<Intent> others) {
        // getNextStartedService removes and returns the oldest recorded start, or null when none
        // remain, so the loop also runs services started by the services it runs.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // AudioService commands go to the existing instance rather than a new one, keeping
                // the state the bound screens observe; each uses flags 0 and start id 1.
                audio.withIntent(intent).startCommand(0, 1);
            } else if (name.endsWith("_PlaylistManager")) {
                try {
                    Robolectric.buildService(Class.forName(name).asSubclass(IntentService.class), intent).create().startCommand(0, 1);
                } catch (ClassNotFoundException e) {
                    // A manager class that cannot be loaded fails the test as an unchecked
                    // AssertionError.
                    throw new AssertionError(e);
                }
            } else {
                others.add(intent);
            }
        }
    }

    /** Idles the main looper and runs started services until the condition holds. */
    protected void pump(BooleanSupplier condition) {
        // Wall-clock limit of 20 s. Idling before and after running services lets broadcasts
        // posted by a service command reach the screen before the condition is checked. With a
        // condition that is always true this is a single round.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices(app, serviceController, ringtoneIntents);
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // A short sleep lets background work such as feed downloads progress between
                // rounds.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The message carries the player state and shown title, to tell a stuck player from a
        // screen that did not update.
        fail("timed out; player " + service.getState() + ", title " + text(R.id.track_title));
    }

    /** Opens the screen from the home screen and waits for its rows. */
    protected void launch() {
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The home layout's first content child is taken as the container of the launch buttons.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        Intent started = null;
        // Every button is clicked and the activity it started taken off the queue; only the intent
        // naming screen() is kept, so the screen is opened the way home opens it.
        for (int i = 0; i < buttons.getChildCount(); i++) {
            buttons.getChildAt(i).performClick();
            Intent intent = shadowOf(home).getNextStartedActivity();
            if (intent.getComponent().getClassName().equals(screen().getName())) {
                started = intent;
            }
        }
        start(started);
        // Waits on the row count only; the tests compare the titles themselves.
        pump(() -> rows().getChildCount() == expectedTitles().size());
    }

    protected void start(Intent intent) {
        // setup() takes the screen through create, start and resume, so it binds the service and
        // registers its receivers as on a device.
        controller = Robolectric.buildActivity(screen(), intent).setup();
        activity = controller.get();
    }

    protected ViewGroup rows() {
        // The rows are the children of the RecyclerView's first child, not of the RecyclerView
        // itself.
        return (ViewGroup) ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0);
    }

    /**
     * An expandable screen whose feed can't be read lists nothing and stops the refresh spinner on
     * the manager's error broadcast; a refresh that reads the feed then lists every row.
     */
    protected void checkUnreadableFeedThenRefresh(Supplier<PlaylistStatus> managerStatus) {
        // -1 makes every feed request fail with 404, so the manager's expansion fails.
        feedEpisodes = -1;
        start(new Intent(app, screen()));
        // Both must hold: the manager's status alone does not show that the screen has handled the
        // error and collapsed the refresh spinner.
        pump(() -> managerStatus.get() == PlaylistStatus.ERROR_EXPANDING && !menuItem(R.id.refresh).isActionViewExpanded());
        assertEquals(0, rows().getChildCount());

        // Restored before refresh so the same request now returns two episodes.
        feedEpisodes = 2;
        menu(R.id.refresh);
        pump(() -> rows().getChildCount() == expectedTitles().size());
        assertEquals(expectedTitles(), rowTitles());
        assertFalse(menuItem(R.id.refresh).isActionViewExpanded());
    }

    protected List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows().getChildCount(); i++) {
            titles.add(text(rows().getChildAt(i), R.id.title));
        }
        return titles;
    }

    protected AudioItem item(int row) {
        // Read from the adapter by position, independent of which row views are laid out.
        return ((AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(row);
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected String text(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        // One pump round after the click delivers the services and broadcasts it caused; callers
        // that need a later state pump again.
        pump(() -> true);
    }

    /** Selects an options-menu item (also one of a submenu) the way the toolbar does. */
    protected void menu(int id) {
        // Goes through onMenuItemSelected with FEATURE_OPTIONS_PANEL, the same entry point the
        // framework uses when an options item is chosen.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(id));
        pump(() -> true);
    }

    protected MenuItem menuItem(int id) {
        // Null when the toolbar's menu has no such id; refreshExpandsAnExpandablePlaylist relies
        // on that for screens that can't expand.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Long-presses a row and picks the context-menu entry with this label. */
    protected void contextMenu(int row, int label) {
        // The long press is expected to show an AlertDialog whose list items are MenuItems; the
        // first entry whose title equals the label's string is clicked.
        rows().getChildAt(row).performLongClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getTitle().toString().equals(app.getString(label))) {
                shadowOf(list).performItemClick(i);
                pump(() -> true);
                return;
            }
        }
        fail("no context menu entry " + app.getString(label));
    }

    protected void playRow(int row) {
        rows().getChildAt(row).performClick();
        // Waits for the service to play and for the screen to show this row's title, so the screen
        // has also taken the track change.
        pump(() -> service.isPlaying() && text(R.id.track_title).equals(expectedTitles().get(row)));
    }

    protected void finishTrack() {
        // 61 s of simulated time passes the 60000 ms length from setUp, so the completion fires;
        // one pump round then handles what it started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        pump(() -> true);
    }

    protected static void tag(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, TAGS[0]);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, TAGS[1]);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, TAGS[2]);
    }

    protected boolean expandable() {
        // Looks up the "<screen>_track_types" and "<screen>_track_files" array resources by the
        // screen's simple name; getIdentifier gives 0 for a missing one, and Playlist.isExpandable
        // decides from the two ids.
        String name = screen().getSimpleName();
        return Playlist.isExpandable(app, app.getResources().getIdentifier(name + "_track_types", "array", app.getPackageName()),
                app.getResources().getIdentifier(name + "_track_files", "array", app.getPackageName()));
    }

    @Test
    public void listsItsTracksStartedFromHome() {
        launch();
        assertEquals(expectedTitles(), rowTitles());
        // Before anything plays, the title shows the no_track string.
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void rowClickPlaysAndTheControlsPauseResumeSkipSeekAndStop() {
        launch();
        playRow(0);
        // "1:00" follows from the 60000 ms length every source reports.
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());

        // Next moves to row 1 and previous back to row 0, so every screen needs at least two rows.
        click(R.id.next);
        pump(() -> text(R.id.track_title).equals(expectedTitles().get(1)) && service.isPlaying());
        click(R.id.prev);
        pump(() -> text(R.id.track_title).equals(expectedTitles().get(0)) && service.isPlaying());

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would; 30000 ms should
        // show as "0:30", and dividing the position by 1000 tolerates a few milliseconds.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        pump(() -> service.getPosition() / 1000 == 30 && text(R.id.time_current).equals("0:30"));

        click(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatChangeTheOrder() {
        launch();
        int last = expectedTitles().size() - 1;
        // Single repeat: the last row replays when it ends, so its title stays.
        menu(R.id.repeat_mode_single);
        playRow(last);
        finishTrack();
        assertEquals(expectedTitles().get(last), text(R.id.track_title));

        // Repeat all: after the last row ends, playback wraps to row 0 and keeps playing.
        menu(R.id.repeat_mode_all);
        finishTrack();
        assertEquals(expectedTitles().get(0), text(R.id.track_title));
        assertTrue(service.isPlaying());

        // Repeat off: the last row ends in the stopped state.
        menu(R.id.repeat_mode_off);
        playRow(last);
        finishTrack();
        assertTrue(service.isStopped());

        // shuffled, next visits every track once, in an order that differs (with 3+ tracks)
        List<String> order = null;
        // Retries up to 30 times while the shuffled order equals the listed order, since a random
        // order can match by chance. With two tracks, starting at row 0 always gives the listed
        // order, so the loop stops after one pass.
        for (int attempt = 0; attempt < 30 && (order == null || order.equals(expectedTitles())); attempt++) {
            playRow(0);
            menu(R.id.shuffle_mode_on);
            order = new ArrayList<>();
            for (String title : expectedTitles()) {
                // The title is recorded before each next, so a pass collects one title per track,
                // starting with row 0.
                order.add(text(R.id.track_title));
                click(R.id.next);
                pump(() -> service.isPlaying());
            }
            if (order.size() < 3) {
                break;
            }
        }
        // Same set from a list of equal length means every track was visited once, provided the
        // titles differ.
        assertEquals(new HashSet<>(expectedTitles()), new HashSet<>(order));
        assertTrue(order.size() < 3 || !order.equals(expectedTitles()));
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void trackInfoShowsTheStreamStatusOrTheTags() {
        launch();
        List<AudioItem.MediaType> shown = new ArrayList<>();
        // Only the first row of each media type is checked; the final assertion requires that
        // stream, file and asset rows are all present.
        for (int row = 0; row < rows().getChildCount(); row++) {
            AudioItem item = item(row);
            if (shown.contains(item.mediaType)) {
                continue;
            }
            shown.add(item.mediaType);
            // Tags the row's own source so a file row shows TAGS; assets are covered by the
            // "asset" source tagged in setUp.
            tag(DataSource.toDataSource(item.uri, null));
            contextMenu(row, R.string.audio_context_menu_track_info);
            pump(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
            Dialog info = ShadowDialog.getLatestDialog();
            assertTrue(info.isShowing());
            // A live row shows its title, a blank line and the song from the status page, and its
            // status text starts with the online string.
            if (item.mediaType.isLive()) {
                assertEquals(item.title + "\n\n" + STREAM_SONG, text(info.getWindow().getDecorView(), R.id.title_text));
                assertTrue(text(info.getWindow().getDecorView(), R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));
            } else {
                assertEquals(item.title, text(info.getWindow().getDecorView(), R.id.title_text));
                assertEquals(Arrays.asList(TAGS), Arrays.asList(text(info.getWindow().getDecorView(), R.id.artist_text),
                        text(info.getWindow().getDecorView(), R.id.album_text), text(info.getWindow().getDecorView(), R.id.year_text)));
            }
            ((AlertDialog) info).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Robolectric prepares a managed dialog only when it creates it; the app relies on
            // Android preparing it on every showDialog, so the test drops it after closing it.
            activity.removeDialog(2);
        }
        assertEquals(new HashSet<>(List.of(AudioItem.MediaType.STREAM, AudioItem.MediaType.FILE, AudioItem.MediaType.ASSET)),
                new HashSet<>(shown));
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmAskForPermissionsThenStartTheService() {
        launch();
        int row = 0;
        // Moves past live rows to the first row that can be set as a ringtone.
        while (item(row).mediaType.isLive()) {
            row++;
        }
        // write-settings: a dialog, then the system screen for this app
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // Errored write-settings mode makes the ringtone entry show a dialog first; its positive
        // button should open the system screen for this package, for a result.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        contextMenu(row, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pump(() -> true);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        // Allowed before the result is delivered, so the screen finds the permission granted and
        // goes on to ask for storage.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // storage permission, asked for at run time
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Nothing reaches the ringtone service while storage is still ungranted.
        assertTrue(ringtoneIntents.isEmpty());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is recorded first, then the screen gets the result callback, matching the
        // order the system uses.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        pump(() -> true);
        // with both granted, notification and alarm go straight to the service
        contextMenu(row, R.string.audio_context_menu_notification_sound);
        contextMenu(row, R.string.audio_context_menu_alarm_sound);
        // Ringtone (after both grants), notification and alarm each start one SetRingtoneService
        // intent, in that order, with types 1, 2 and 4 and this row's uri.
        assertEquals(3, ringtoneIntents.size());
        for (int i = 0; i < 3; i++) {
            Intent intent = ringtoneIntents.get(i);
            assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
            assertEquals(new int[] {1, 2, 4}[i], intent.getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
            assertEquals(item(row).uri, ((AudioItem) intent.getParcelableExtra(SetRingtoneService.AUDIO_ITEM)).uri);
            assertNotNull(intent.getStringExtra(SetRingtoneService.AUDIO_FOLDER));
        }
    }

    @Test
    public void stopAfterTheServiceDisconnectedUnbindsAndStartBindsAgain() {
        launch();
        List<ServiceConnection> bound = shadowOf(app).getBoundServiceConnections();
        assertEquals(1, bound.size());
        ServiceConnection connection = bound.get(0);
        // Simulates the system dropping the connection; stopping must still unbind, and starting
        // again must bind the same connection object.
        connection.onServiceDisconnected(new ComponentName(app, AudioService.class));
        controller.pause().stop();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

        controller.start();
        assertEquals(List.of(connection), shadowOf(app).getBoundServiceConnections());
    }

    @Test
    public void upGoesHome() {
        launch();
        // A RoboMenuItem with the home id stands in for the toolbar's up arrow; the screen should
        // start home with CLEAR_TOP and finish.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareSendsTheNowPlayingText() {
        launch();
        playRow(0);
        menu(R.id.share);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String expected = app.getString(R.string.listening_to, expectedTitles().get(0));
        // Remote items append their uri after the listening_to text; other items send the text
        // alone.
        assertEquals(item(0).isRemote() ? expected + " " + item(0).uri : expected, send.getStringExtra(Intent.EXTRA_TEXT));

        contextMenu(1, R.string.audio_context_menu_share);
        // Only the prefix is checked for the context-menu share.
        assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT)
                .startsWith(app.getString(R.string.listening_to, expectedTitles().get(1))));
    }

    @Test
    public void refreshExpandsAnExpandablePlaylist() {
        launch();
        if (!expandable()) {
            // Screens that can't expand have no refresh item.
            assertNull(menuItem(R.id.refresh));
            return;
        }
        // Three episodes make the feed add "Episode 3", so refresh should add exactly one row.
        feedEpisodes = 3;
        menu(R.id.refresh);
        pump(() -> rows().getChildCount() == expectedTitles().size() + 1);
        assertTrue(rowTitles().contains("Episode 3"));
    }

    @Test
    public void playlistAndModesSurviveARestart() {
        launch();
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_all);
        controller.pause().stop();
        // For expandable screens, waits until the manager's preferences report SAVED, so the
        // relaunch can read the saved playlist.
        pump(() -> !expandable() || PlaylistStatus.SAVED.name().equals(app.getSharedPreferences(
                "com.briritra.hazemsadeer." + screen().getSimpleName() + ".PlaylistManager", 0).getString("STATUS", null)));
        controller.destroy();
        // Counted after saving: the relaunch must list the same rows without any new server
        // request.
        int feeds = requests.size();
        launch();
        assertEquals(expectedTitles(), rowTitles());
        assertEquals(feeds, requests.size());
        // The menu is rebuilt and the looper idled so the checked items reflect the restored
        // modes.
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menuItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menuItem(R.id.repeat_mode_all).isChecked());
        assertFalse(menuItem(R.id.repeat_mode_off).isChecked());
    }
}
