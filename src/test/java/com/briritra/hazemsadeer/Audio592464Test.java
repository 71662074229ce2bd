/*
 * Runs the shared audio-screen checks against Audio592464. It supplies the playlist titles in list
 * order, with the feed episodes between the asset and the stream, and adds an auto-play case and
 * an unreadable-feed case.
 */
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
        // AutoPlayTrack is zero-based: 2 picks the third entry, the second feed episode.
        start(new Intent(app, Audio592464.class).putExtra("AutoPlayTrack", 2));
        pump(() -> service.isPlaying());
        assertEquals(FEED_EPISODES[1], text(R.id.track_title));
    }

    @Test
    public void feedThatCannotBeReadListsNothingUntilARefreshReadsIt() {
        checkUnreadableFeedThenRefresh(() -> Audio592464_PlaylistManager.readStatus(activity));
    }
}
