package com.briritra.hazemsadeer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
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

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String FOLDER = "Audio592464/playlist_1032004_845013_592464";
    private static final String ASSET = "intro.mp3";

    /**
     * Media store for the test: Robolectric's own fake refuses the _data column, which the real
     * media store takes from apps with file access to the path.
     */
    public static class MediaRows extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> answers = new ArrayList<>();
    private MediaRows media;

    @Before
    public void setUp() {
        media = Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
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
        for (int i = 0; i < 500 && answers.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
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
        for (int i = 0; i < types.length; i++) {
            Intent answer = set(new AudioItem(ASSET, "Welcome", "", AudioItem.MediaType.ASSET), types[i]);
            assertEquals(SetRingtoneService.RINGTONE_SET, answer.getAction());

            File copy = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), ASSET);
            assertArrayEquals(asset, Files.readAllBytes(copy.toPath()));

            assertEquals(i + 1, media.rows.size());
            ContentValues values = media.rows.get(i);
            assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals("Welcome", values.getAsString(MediaStore.MediaColumns.TITLE));
            assertEquals("audio/mpeg", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
            assertEquals(i == 0, values.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
            assertEquals(i == 1, values.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
            assertEquals(i == 2, values.getAsBoolean(MediaStore.Audio.Media.IS_ALARM));

            // the entry made for this type is its default
            assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, i + 1),
                    RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
        }
    }

    @Test
    public void remoteFileIsFetchedFromItsUrl() throws Exception {
        byte[] track = {1, 2, 3, 4, 5};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, track.length);
            exchange.getResponseBody().write(track);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
        try {
            Intent answer = set(new AudioItem("http://audio.example-host.test/audio592465/lesson3.mp3", "Lesson three",
                    "", AudioItem.MediaType.FILE), RingtoneManager.TYPE_NOTIFICATION);
            assertEquals(SetRingtoneService.RINGTONE_SET, answer.getAction());
            File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
                    "lesson3.mp3");
            assertArrayEquals(track, Files.readAllBytes(copy.toPath()));
            assertEquals(copy.getAbsolutePath(), media.rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop(0);
        }
    }

    @Test
    public void liveStreamMissingStorageAndFailedCopyAnswerErrorAndSetNothing() throws Exception {
        int type = RingtoneManager.TYPE_RINGTONE;
        Intent answer = set(new AudioItem("http://radio.example-host.test/live", "Live", "", AudioItem.MediaType.STREAM), type);
        assertError(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone)), answer);

        answer = set(new AudioItem("missing.mp3", "Missing", "", AudioItem.MediaType.ASSET), type);
        assertError(app.getString(R.string.unable_to_set_sound, app.getString(R.string.ringtone)), answer);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        answer = set(new AudioItem(ASSET, "Welcome", "", AudioItem.MediaType.ASSET), type);
        assertError(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.ringtone)), answer);

        assertEquals(0, media.rows.size());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
        String[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).list();
        assertEquals(0, files == null ? 0 : files.length);
    }

    private static void assertError(String message, Intent answer) {
        assertEquals(SetRingtoneService.ERROR, answer.getAction());
        assertEquals(message, answer.getStringExtra(SetRingtoneService.ERROR_MESSAGE));
    }
}
