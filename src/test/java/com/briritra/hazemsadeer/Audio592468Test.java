package com.briritra.hazemsadeer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

/** Audio592468: a podcast feed (expandable) and a remote file, so no stream and no asset. */
public class Audio592468Test extends AudioScreenTestBase {
    @Override
    protected Class<? extends Activity> screen() {
        return Audio592468.class;
    }

    @Override
    protected List<String> expectedTitles() {
        return List.of(FEED_EPISODES[0], FEED_EPISODES[1], "Theme song");
    }

    /** Its tracks are all remote files: a tagged one shows its tags, then an untagged one shows none. */
    @Override
    @Test
    public void trackInfoShowsTheStreamStatusOrTheTags() {
        launch();
        tag(DataSource.toDataSource(item(2).uri, null));
        for (int row : new int[] {2, 0}) {
            contextMenu(row, R.string.audio_context_menu_track_info);
            pump(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            View info = dialog.getWindow().getDecorView();
            assertEquals(expectedTitles().get(row), text(info, R.id.title_text));
            if (row == 2) {
                assertEquals(List.of(TAGS), List.of(text(info, R.id.artist_text), text(info, R.id.album_text), text(info, R.id.year_text)));
                assertEquals(item(2).description, text(info, R.id.description_text));
            } else {
                for (int id : new int[] {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text}) {
                    assertEquals(View.GONE, info.findViewById(id).getVisibility());
                }
            }
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            activity.removeDialog(2);
        }
    }

    @Test
    public void feedThatCannotBeReadStopsTheSpinnerUntilARefreshReadsIt() {
        feedEpisodes = -1;
        start(new Intent(app, Audio592468.class));
        pump(() -> Audio592468_PlaylistManager.readStatus(activity) == PlaylistStatus.ERROR_EXPANDING
                && !menuItem(R.id.refresh).isActionViewExpanded());
        assertEquals(0, rows().getChildCount());

        feedEpisodes = 2;
        menu(R.id.refresh);
        pump(() -> rows().getChildCount() == 3);
        assertEquals(expectedTitles(), rowTitles());
        assertFalse(menuItem(R.id.refresh).isActionViewExpanded());
    }
}
