/*
 * Robolectric checks of the about screen, the analytics notice, the rating library's launch
 * bookkeeping and how AspectRatioImageView measures itself. The tests share one application. The
 * opt-out test puts the opt-out back in a finally block, so the about-screen test, which expects
 * the notice hidden, passes in any order. The launch test resets the rating library's singleton
 * and its preferences, then drives onCreate twice and compares the stored install date and launch
 * count.
 */
package com.briritra.hazemsadeer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import hotchemi.android.rate.AppRate;

@RunWith(RobolectricTestRunner.class)
public class AboutAndApplicationTest {

    @Test
    public void aboutScreenShowsVersionDeveloperBuildAndCopyright() {
        AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();

        assertEquals("Version 1.0", text(about, R.id.app_version));
        assertEquals("Developed by Example Studio", text(about, R.id.app_developer));
        assertEquals("Build 5.1.2/476", text(about, R.id.build_version));
        assertEquals("Copyright © 2019", text(about, R.id.copyright));
        assertEquals("About Hazem Sadeer", about.getActionBar().getTitle().toString());
        assertEquals(View.GONE, about.findViewById(R.id.analytics_notice).getVisibility());
        assertEquals(View.GONE, about.findViewById(R.id.andromo_banner).getVisibility());
    }

    @Test
    public void analyticsNoticeFollowsTheOptOut() {
        AndromoApplication.applyAnalyticsOptOut(false);
        try {
            AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
            assertEquals(View.VISIBLE, about.findViewById(R.id.analytics_notice).getVisibility());
        } finally {
            // Restored even when the assertion fails, because the about-screen test expects the
            // notice hidden.
            AndromoApplication.applyAnalyticsOptOut(true);
        }
    }

    @Test
    public void launchCounterGrowsAndInstallDateStaysAcrossStarts() throws Exception {
        AndromoApplication app = (AndromoApplication) RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("android_rate_pref_file", 0);
        // The rating library keeps the first application it is given, which an earlier test made.
        ReflectionHelpers.setStaticField(AppRate.class, "singleton", null);
        // Clearing the rating preferences makes the first onCreate count as a fresh install.
        prefs.edit().clear().commit();
        app.onCreate();
        // Runs anything onCreate posted to the main thread before the preferences are read.
        ShadowLooper.idleMainLooper();
        long installDate = prefs.getLong("android_rate_install_date", 0L);
        assertNotEquals(0L, installDate);
        assertEquals(1, prefs.getInt("android_rate_launch_times", 0));

        // A few milliseconds pass so that a rewritten install date would differ from the first
        // one.
        Thread.sleep(5);
        app.onCreate();
        ShadowLooper.idleMainLooper();

        assertEquals(installDate, prefs.getLong("android_rate_install_date", 0L));
        assertEquals(2, prefs.getInt("android_rate_launch_times", 0));
    }

    @Test
    public void aspectRatioImageViewFollowsWidthHeightOrBoth() {
        // A 200x100 image.
        assertEquals("300x150", measure("width", 300, 1000));
        // Fitting by height: the view is 40 high, so its width is 40 * 200 / 100 = 80.
        assertEquals("80x40", measure("height", 1000, 40));
        // Both flags fit the 400x400 box, and width is the tighter limit: 400 wide gives 200 high.
        assertEquals("400x200", measure("width|height", 400, 400));
        // An unspecified height of 0 (a vertical scroll container) gives no room to fit in.
        assertEquals("400x100", measure("width|height", 400, 0));
        // Without a fit flag it measures like a plain ImageView.
        assertEquals("200x100", measure(null, 1000, 1000));
    }

    private static String measure(String fit, int width, int height) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
        if (fit != null) {
            attrs.addAttribute(R.attr.fit, fit);
        }
        // The attributes come from the builder, so the fit flag reaches the view's constructor as
        // it would from a layout file.
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        view.setImageDrawable(new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        // Without a fit flag, AT_MOST lets the view keep the bitmap's own 200x100; with one,
        // EXACTLY hands it the full box to fit into.
        int mode = fit == null ? MeasureSpec.AT_MOST : MeasureSpec.EXACTLY;
        // The width spec always uses the mode chosen above; only a height of 0 switches the height
        // spec to UNSPECIFIED.
        view.measure(MeasureSpec.makeMeasureSpec(width, mode), MeasureSpec.makeMeasureSpec(height, height == 0 ? MeasureSpec.UNSPECIFIED : mode));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    private static String text(AndromoAboutActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
