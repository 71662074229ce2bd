/*
 * Opens MainActivity and checks its six buttons: their count, the first and last labels, and that
 * each click starts an activity of the expected class that the package manager can resolve.
 */
package com.briritra.hazemsadeer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The home screen. */
@RunWith(RobolectricTestRunner.class)
public class ScreenBaseTest {

    @Test
    public void homeScreenOpensEachAudioScreenAndTheAboutScreen() {
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup buttons = (ViewGroup) home.findViewById(android.R.id.content);
        // The buttons are the children of the content view's first child, in the order of
        // expected.
        buttons = (ViewGroup) buttons.getChildAt(0);
        String[] expected = {"Audio592464", "Audio592465", "Audio592468", "Audio592471", "Audio592473",
                "AndromoAboutActivity"};
        assertEquals(expected.length, buttons.getChildCount());
        assertEquals("Audio 1", ((TextView) buttons.getChildAt(0)).getText().toString());
        assertEquals("About Hazem Sadeer", ((TextView) buttons.getChildAt(5)).getText().toString());
        for (int i = 0; i < expected.length; i++) {
            buttons.getChildAt(i).performClick();
            // Takes the intent the click started off the shadow's queue, so each pass sees only
            // its own button's intent.
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals("com.briritra.hazemsadeer." + expected[i], started.getComponent().getClassName());
            // A null here would mean no declared activity matches the intent.
            assertNotNull(home.getPackageManager().resolveActivity(started, 0));
        }
    }
}
