/*
 * Runs the shared audio-screen checks against Audio592471, whose playlist starts with the live
 * stream, and adds two track-info failure paths. A local server answers every path with a busy
 * HTML page, so the stream's status cannot be parsed, and that page must end up in the activity's
 * lastBadHtml. The asset case breaks the item's uri, so the lookup toasts and shows no info
 * dialog.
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

/** Audio592471: a live stream, an asset and a remote file; not expandable. */
public class Audio592471Test extends AudioScreenTestBase {
    @Override
    protected Class<? extends Activity> screen() {
        return Audio592471.class;
    }

    @Override
    protected List<String> expectedTitles() {
        return List.of("Live radio", "Station jingle", "Station news");
    }

    @Test
    public void streamWhoseStatusPageCannotBeReadShowsTitleAndDescriptionAndKeepsThePage() throws Exception {
        launch();
        // Built outside the handler so the final assertion compares against the same bytes.
        byte[] page = "<html><body>Server busy</body></html>".getBytes(StandardCharsets.UTF_8);
        HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        busy.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        busy.start();
        System.setProperty("http.proxyPort", String.valueOf(busy.getAddress().getPort()));
        try {
            contextMenu(0, R.string.audio_context_menu_track_info);
            pump(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        } finally {
            // Stopped in finally, so a failed pump does not leave the server running.
            busy.stop(0);
        }
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Live radio", text(info, R.id.title_text));
        // Nothing was parsed, so the stream line is hidden, yet the title and description still
        // show.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("The station live stream", text(info, R.id.description_text));
        assertEquals(new String(page, StandardCharsets.UTF_8), ((Audio592471) activity).lastBadHtml);
    }

    @Test
    public void assetThatCannotBeOpenedToastsInsteadOfTrackInfo() {
        launch();
        // Index 1 is the asset, and a missing file makes its lookup fail.
        item(1).uri = "missing.mp3";
        contextMenu(1, R.string.audio_context_menu_track_info);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // the progress dialog stays the latest: no track info dialog follows
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.title_text));
    }
}
