package com.briritra.hazemsadeer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The home screen, the screens' base AndromoActivity and the track list they share. */
@RunWith(RobolectricTestRunner.class)
public class ScreenBaseTest {

    /** A screen on AndromoActivity, with the hooks the audio screens give. */
    public static class Screen extends AndromoActivity
            implements AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
        final List<String> events = new ArrayList<>();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setToolbarTitle(R.string.Audio592464_activity_title);
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.audio_list_options_menu, menu);
            return super.onCreateOptionsMenu(inflater, menu, false);
        }

        @Override protected void setContentView() { setContentView(R.layout.audio_main); }
        @Override protected void onToolbarSwatchReady(int paletteColor, int textColor) { events.add("swatch " + paletteColor + " " + textColor); }
        @Override public void onDelayedAdLoad() { events.add("ads"); }
        @Override protected boolean isToolbarEnabled() { return true; }
        @Override protected boolean isParentReachable() { return new ParentChecker().isReachable(this, "material"); }
        @Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
        @Override protected boolean isDetailActivity() { return false; }
        @Override protected boolean getHandleCustomWindowColor() { return false; }
        @Override protected String getActivityTypeForAnalytics() { return "Audio"; }
        @Override protected String getActivityTitleForAnalytics() { return "Audio 1"; }
        @Override public void onItemClick(int position) { events.add("click " + position); }
        @Override public void onCreateItemContextMenu(ContextMenu menu, int position) {
            events.add("menu " + position);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Test
    public void homeScreenOpensEachAudioScreenAndTheAboutScreen() {
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup buttons = (ViewGroup) home.findViewById(android.R.id.content);
        buttons = (ViewGroup) buttons.getChildAt(0);
        String[] expected = {"Audio592464", "Audio592465", "Audio592468", "Audio592471", "Audio592473",
                "AndromoAboutActivity"};
        assertEquals(expected.length, buttons.getChildCount());
        assertEquals("Audio 1", ((TextView) buttons.getChildAt(0)).getText().toString());
        assertEquals("About Hazem Sadeer", ((TextView) buttons.getChildAt(5)).getText().toString());
        for (int i = 0; i < expected.length; i++) {
            buttons.getChildAt(i).performClick();
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals("com.briritra.hazemsadeer." + expected[i], started.getComponent().getClassName());
            assertNotNull(home.getPackageManager().resolveActivity(started, 0));
        }
    }

    @Test
    public void screenHasItsToolbarMenuAndHooksAndGoesUpHome() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        ShadowLooper.idleMainLooper();

        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        assertEquals("Audio 1", toolbar.getTitle().toString());
        assertTrue((screen.getActionBar().getDisplayOptions() & android.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertNotNull(toolbar.getMenu().findItem(R.id.share));
        assertEquals(List.of("swatch " + ThemeUtils.getThemeColor(screen, R.attr.colorPrimary) + " -1", "ads"), screen.events);

        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void trackListShowsThePlaylistAndPassesClicksAndLongPresses() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("list", "List");
        builder.addTrack("one.mp3", "One", "First track", "asset");
        builder.addTrack("http://radio.example.invalid/live", "Two", "", "stream");
        builder.addTrack("http://files.example.invalid/three.mp3", "Three", "Third track", "file");
        Playlist playlist = builder.build();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.setAdapter(new AudioListAdapter(screen, screen, screen, playlist, R.layout.audio_list_row_audio592464));

        ViewGroup rows = (ViewGroup) list.getChildAt(0);
        assertEquals(3, rows.getChildCount());
        assertEquals("Three", text(rows.getChildAt(2), R.id.title));
        assertEquals("Third track", text(rows.getChildAt(2), R.id.description));
        assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.description).getVisibility());
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.now_playing).getVisibility());

        playlist.setCurrentIndex(2);
        list.getAdapter().notifyDataSetChanged();
        assertEquals(View.INVISIBLE, rows.getChildAt(0).findViewById(R.id.now_playing).getVisibility());
        assertEquals(View.VISIBLE, rows.getChildAt(2).findViewById(R.id.now_playing).getVisibility());

        rows.getChildAt(1).performClick();
        rows.getChildAt(2).performLongClick();
        assertEquals(List.of("click 1", "menu 2"), screen.events.subList(2, 4));

        ((AudioListAdapter) list.getAdapter()).setPlaylist(new Playlist.PlaylistBuilder("empty", "Empty").build());
        assertEquals(0, rows.getChildCount());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
