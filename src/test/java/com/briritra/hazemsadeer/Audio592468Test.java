/*
 * Runs the shared audio-screen checks against Audio592468, whose playlist opens with two podcast
 * feed episodes. It adds a case for an untagged track and a case for a feed that cannot be read,
 * which reads the feed status through the screen's playlist manager.
 */
package com.briritra.hazemsadeer;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Audio592468: a podcast feed (expandable), a remote file, a live stream and an asset. */
public class Audio592468Test extends AudioScreenTestBase {
    @Override
    protected Class<? extends Activity> screen() {
        return Audio592468.class;
    }

    @Override
    protected List<String> expectedTitles() {
        return List.of(FEED_EPISODES[0], FEED_EPISODES[1], "Theme song", "Live stories", "Bedtime tone");
    }

    @Test
    public void untaggedFileShowsNoTags() {
        launch();
        contextMenu(0, R.string.audio_context_menu_track_info);
        // Track info is read in the background, so the test pumps until the info dialog's title
        // view exists.
        pump(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(FEED_EPISODES[0], text(info, R.id.title_text));
        // No tags were found, so every tag row and the stream line are hidden.
        for (int id : new int[] {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text}) {
            assertEquals(View.GONE, info.findViewById(id).getVisibility());
        }
    }

    @Test
    public void feedThatCannotBeReadStopsTheSpinnerUntilARefreshReadsIt() {
        checkUnreadableFeedThenRefresh(() -> Audio592468_PlaylistManager.readStatus(activity));
    }
}
