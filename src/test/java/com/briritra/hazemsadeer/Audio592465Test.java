package com.briritra.hazemsadeer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Audio592465: two assets and a remote file. It has no stream row, so its stream track info (the
 * joined AudioResultHandler) is asked for an item the way the context menu hands it over.
 */
public class Audio592465Test extends AudioScreenTestBase {
    @Override
    protected Class<? extends Activity> screen() {
        return Audio592465.class;
    }

    @Override
    protected List<String> expectedTitles() {
        return List.of("Lesson one", "Lesson two", "Lesson three");
    }

    private Dialog trackInfo(AudioItem item) {
        Audio592465 screen = (Audio592465) activity;
        screen.removeDialog(2);
        screen.pendingTrackInfoItem = item;
        screen.showDialog(3);
        pump(() -> screen.trackInfoTask == null || screen.trackInfoTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void streamTrackInfoShowsTheStatusPageOrKeepsAPageThatIsNotOne() throws Exception {
        launch();
        AudioItem stream = new AudioItem("http://radio.example-host.test:8000/live", "Radio", "On air", AudioItem.MediaType.STREAM);
        Dialog info = trackInfo(stream);
        assertEquals("Radio\n\n" + STREAM_SONG, text(info.getWindow().getDecorView(), R.id.title_text));
        assertTrue(text(info.getWindow().getDecorView(), R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));
        assertNull(((Audio592465) activity).lastErrorPage);

        // a host whose 7.html is no status page: the page is kept, the dialog shows the item alone
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", exchange -> {
            byte[] bytes = "<html>Welcome</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        other.start();
        System.setProperty("http.proxyPort", String.valueOf(other.getAddress().getPort()));
        try {
            info = trackInfo(stream);
        } finally {
            other.stop(0);
        }
        assertEquals("<html>Welcome</html>", ((Audio592465) activity).lastErrorPage);
        assertEquals("Radio", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("On air", text(info.getWindow().getDecorView(), R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void assetThatCannotBeOpenedShowsNoTrackInfoAndSaysSo() {
        launch();
        // (Robolectric's removeDialog forgets the progress dialog without dismissing it)
        assertTrue(trackInfo(new AudioItem("missing.mp3", "Missing", "", AudioItem.MediaType.ASSET)) instanceof ProgressDialog);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(((Audio592465) activity).trackInfoTask);
    }
}
