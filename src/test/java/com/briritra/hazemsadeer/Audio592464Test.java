package com.briritra.hazemsadeer;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;

import java.util.List;

/** Audio592464: an asset, a podcast feed (which makes the playlist expandable) and a live stream. */
public class Audio592464Test extends AudioScreenTestBase {
    @Override
    protected Class<? extends Activity> screen() {
        return Audio592464.class;
    }

    @Override
    protected List<String> expectedTitles() {
        return List.of("Welcome", FEED_EPISODES[0], FEED_EPISODES[1], "Live talks");
    }

    @Test
    public void autoPlayTrackPlaysOnceThePlaylistIsLoaded() {
        start(new Intent(app, Audio592464.class).putExtra("AutoPlayTrack", 2));
        pump(() -> service.isPlaying());
        assertEquals(FEED_EPISODES[1], text(R.id.track_title));
    }

    @Test
    public void feedThatCannotBeReadListsNothingUntilARefreshReadsIt() {
        feedEpisodes = -1;
        start(new Intent(app, Audio592464.class));
        // the manager's error broadcast stops the refresh spinner
        pump(() -> Audio592464_PlaylistManager.readStatus(activity) == PlaylistStatus.ERROR_EXPANDING
                && !menuItem(R.id.refresh).isActionViewExpanded());
        assertEquals(0, rows().getChildCount());

        feedEpisodes = 2;
        menu(R.id.refresh);
        pump(() -> rows().getChildCount() == expectedTitles().size());
        assertEquals(expectedTitles(), rowTitles());
    }
}
