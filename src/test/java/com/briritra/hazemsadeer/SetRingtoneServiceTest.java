/*
 * Starts SetRingtoneService with an AudioItem, the folder it belongs to and a ringtone type, then
 * waits for its single RINGTONE_SET or ERROR local broadcast. A success is checked in the media
 * store and in RingtoneManager's default for the type: the row's bytes, title, MIME type, relative
 * path and per-type flags. The failure cases check the exact error text built from string
 * resources, and that no media row or default is left behind. A local HttpServer, reached through
 * the http proxy properties, serves the remote tracks.
 */
package com.briritra.hazemsadeer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Passed as AUDIO_FOLDER; the asset test reads the expected bytes from FOLDER/intro.mp3 in the
     * app's assets.
     */
    private static final String FOLDER = "Audio592464/playlist_1032004_845013_592464";
    private static final String ASSET = "intro.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> answers = new ArrayList<>();

    @Before
    public void setUp() {
        // Each test starts with storage mounted, since one test switches it to removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // Both kinds of answer go to one list, so set can tell how many arrived.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, filter);
    }

    /** Starts the service as the screens do and waits for its one answer. */
    private Intent set(AudioItem item, int type) throws Exception {
        answers.clear();
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.AUDIO_FOLDER, FOLDER)
                .putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Up to 500 passes of 10 ms, about 5 s, idling the main looper each time so the local
        // broadcast is delivered.
        for (int i = 0; i < 500 && answers.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one answer is required, success or error, never both.
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    @Test
    public void assetTrackBecomesTheDefaultOfEachType() throws Exception {
        byte[] asset;
        try (InputStream in = app.getAssets().open(FOLDER + "/" + ASSET)) {
            asset = in.readAllBytes();
        }
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        // Index i pairs a type with its directory and media flag, so the three arrays must keep
        // the same order.
        for (int i = 0; i < types.length; i++) {
            Intent answer = set(new AudioItem(ASSET, "Welcome", "", AudioItem.MediaType.ASSET), types[i]);
            assertEquals(SetRingtoneService.RINGTONE_SET, answer.getAction());

            // the entry made for this type is its default, and holds the asset's bytes
            Uri row = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            try (InputStream in = app.getContentResolver().openInputStream(row)) {
                assertArrayEquals(asset, in.readAllBytes());
            }
            // The row is also queried to check the metadata written with it.
            try (Cursor c = app.getContentResolver().query(row, null, null, null, null)) {
                assertTrue(c.moveToFirst());
                assertEquals("Welcome", c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
                assertEquals("audio/mpeg", c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)));
                // The relative path must start with the type's standard directory, for example
                // Environment.DIRECTORY_ALARMS for TYPE_ALARM.
                assertTrue(c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)).startsWith(dirs[i]));
                for (int f = 0; f < flags.length; f++) {
                    // Only the flag for this type is 1: for TYPE_NOTIFICATION (i = 1), IS_RINGTONE
                    // and IS_ALARM must be 0.
                    assertEquals(f == i ? 1 : 0, c.getInt(c.getColumnIndexOrThrow(flags[f])));
                }
            }
        }
    }

    @Test
    public void remoteFileIsFetchedFromItsUrlAndOneTheServerLacksSetsNothing() throws Exception {
        byte[] track = {1, 2, 3, 4, 5};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().endsWith("/lesson3.mp3");
            // Only paths ending in /lesson3.mp3 get the five bytes; anything else, such as
            // gone.mp3, gets 404 with no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? track.length : -1);
            if (found) {
                exchange.getResponseBody().write(track);
            }
            exchange.close();
        });
        server.start();
        // Routes http connections to the local server, so the track's host need not exist.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
        try {
            int type = RingtoneManager.TYPE_NOTIFICATION;
            Intent answer = set(new AudioItem("http://audio.example-host.test/audio592465/gone.mp3", "Gone",
                    "", AudioItem.MediaType.FILE), type);
            // getString with a format argument puts the notification_sound text into the
            // unable_to_set_sound message.
            assertError(app.getString(R.string.unable_to_set_sound, app.getString(R.string.notification_sound)), answer);
            // A failed download must leave no media row and no default.
            assertEquals(0, mediaRows());
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));

            answer = set(new AudioItem("http://audio.example-host.test/audio592465/lesson3.mp3", "Lesson three",
                    "", AudioItem.MediaType.FILE), type);
            assertEquals(SetRingtoneService.RINGTONE_SET, answer.getAction());
            try (InputStream in = app.getContentResolver().openInputStream(
                    RingtoneManager.getActualDefaultRingtoneUri(app, type))) {
                assertArrayEquals(track, in.readAllBytes());
            }
        } finally {
            // Cleared in finally, so a failed assertion doesn't leave later tests routed to a
            // stopped server.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop(0);
        }
    }

    @Test
    public void liveStreamMissingStorageAndMissingAssetAnswerErrorAndSetNothing() throws Exception {
        int type = RingtoneManager.TYPE_RINGTONE;
        Intent answer = set(new AudioItem("http://radio.example-host.test/live", "Live", "", AudioItem.MediaType.STREAM), type);
        // A live stream is refused with its own message.
        assertError(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone)), answer);

        answer = set(new AudioItem("missing.mp3", "Missing", "", AudioItem.MediaType.ASSET), type);
        assertError(app.getString(R.string.unable_to_set_sound, app.getString(R.string.ringtone)), answer);

        // Storage is removed only for the last case, so the first two run with storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        answer = set(new AudioItem(ASSET, "Welcome", "", AudioItem.MediaType.ASSET), type);
        assertError(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.ringtone)), answer);

        // None of the three failures may leave a row or a default behind.
        assertEquals(0, mediaRows());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
    }

    private int mediaRows() {
        // Counts all rows in the external audio table; the tests use 0 to show that no file was
        // added.
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    private static void assertError(String message, Intent answer) {
        assertEquals(SetRingtoneService.ERROR, answer.getAction());
        assertEquals(message, answer.getStringExtra(SetRingtoneService.ERROR_MESSAGE));
    }
}
