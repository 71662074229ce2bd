package com.briritra.hazemsadeer;

import android.app.Activity;

import java.util.List;

/** Audio592464: an asset and a podcast feed, which makes the playlist expandable. */
public class Audio592464Test extends AudioScreenTestBase {
    @Override
    protected Class<? extends Activity> screen() {
        return Audio592464.class;
    }

    @Override
    protected List<String> expectedTitles() {
        return List.of("Welcome", FEED_EPISODES[0], FEED_EPISODES[1]);
    }
}
