/*
 * Runs the shared audio-screen checks against Audio592473 and adds three cases: auto-play once the
 * service is bound, a stream whose status request is refused, and a refusal to set the live stream
 * as the alarm sound.
 */
package com.briritra.hazemsadeer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.List;

/** Audio592473: an asset, a remote file and a live stream; not expandable. */
public class Audio592473Test extends AudioScreenTestBase {
    @Override
    protected Class<? extends Activity> screen() {
        return Audio592473.class;
    }

    @Override
    protected List<String> expectedTitles() {
        return List.of("Opening", "Talk", "Live talk radio");
    }

    @Test
    public void autoPlayTrackPlaysOnceTheServiceIsBound() {
        // AutoPlayTrack 1 picks the second entry, Talk; the test polls until the service reports
        // that it is playing.
        start(new Intent(app, Audio592473.class).putExtra("AutoPlayTrack", 1));
        pump(() -> service.isPlaying());
        assertEquals("Talk", text(R.id.track_title));
    }

    @Test
    public void streamWhoseStatusCannotBeReadShowsTitleAndDescription() throws Exception {
        launch();
        // Opening and closing a server socket yields a local port with nothing listening, so the
        // status request through the proxy is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        contextMenu(2, R.string.audio_context_menu_track_info);
        pump(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Live talk radio", text(info, R.id.title_text));
        assertEquals("The talk station live stream", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void liveStreamIsNotSetAsASound() {
        launch();
        // The permission is granted, so the only reason left for refusing is that the item is a
        // live stream.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(2, R.string.audio_context_menu_alarm_sound);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // The refusal comes before any ringtone request is made.
        assertTrue(ringtoneIntents.isEmpty());
    }
}
