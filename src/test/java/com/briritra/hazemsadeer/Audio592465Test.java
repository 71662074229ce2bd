/*
 * Runs the shared audio-screen checks against Audio592465 and adds two track-info failure paths.
 * The stream case points http.proxyPort at a local server, so the stream's page request gets plain
 * HTML instead of a status page. The asset case gives an item a file name that does not exist, so
 * opening it fails.
 */
package com.briritra.hazemsadeer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Audio592465: two assets, a remote file and a live stream. */
public class Audio592465Test extends AudioScreenTestBase {
    @Override
    protected Class<? extends Activity> screen() {
        return Audio592465.class;
    }

    @Override
    protected List<String> expectedTitles() {
        return List.of("Lesson one", "Lesson two", "Lesson three", "Live lessons");
    }

    @Test
    public void streamWhosePageIsNoStatusPageKeepsThePageAndShowsTheItemAlone() throws Exception {
        launch();
        // a host whose 7.html is no status page
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", exchange -> {
            byte[] bytes = "<html>Welcome</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        other.start();
        // HTTP requests made through the proxy settings now reach this server on its random port.
        System.setProperty("http.proxyPort", String.valueOf(other.getAddress().getPort()));
        try {
            contextMenu(3, R.string.audio_context_menu_track_info);
            pump(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        } finally {
            // Stopped once the dialog shows, or when pumping fails; stop(0) waits for no open
            // exchange.
            other.stop(0);
        }
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The page that could not be read as a status page is kept on the activity.
        assertEquals("<html>Welcome</html>", ((Audio592465) activity).lastErrorPage);
        assertEquals("Live lessons", text(info, R.id.title_text));
        assertEquals("The lessons live stream", text(info, R.id.description_text));
        // Nothing was parsed, so the stream line is hidden and only the title and description
        // show.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void assetThatCannotBeOpenedShowsNoTrackInfoAndSaysSo() {
        launch();
        // Changing the item's uri makes opening the asset fail without touching the app's assets.
        item(0).uri = "missing.mp3";
        contextMenu(0, R.string.audio_context_menu_track_info);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // the progress dialog stays the latest: no track info dialog follows
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.title_text));
        // No lookup task is left behind after the failure.
        assertNull(((Audio592465) activity).trackInfoTask);
    }
}
