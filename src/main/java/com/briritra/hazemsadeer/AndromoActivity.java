/*
 * Gives content screens a fixed start-up order: the window colour first, then the subclass layout,
 * then the toolbar lookup. A screen that wants a toolbar must inflate a view with id toolbar in
 * its setContentView hook. Subclasses answer the abstract hooks, and the base applies their
 * answers to the window, toolbar, up navigation, analytics logging and retained state.
 * ParentChecker reads the same parent names that up navigation uses, so both pick the same target
 * screen.
 */
package com.briritra.hazemsadeer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Base of the app's content screens. onCreate lets the screen set its layout through the
 * setContentView() hook, makes the layout's toolbar the action bar (with an up button when the
 * parent screen is reachable) and colours the status bar. Once the screen's own onCreate has run,
 * the toolbar colour is handed to onToolbarSwatchReady and onDelayedAdLoad follows on the main
 * thread. Up goes to the first class named by getParentClassNamesArray(), the home screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A screen returning true gets no colouring from the base, so it must colour the status
        // bar itself or keep the theme default.
        if (!getHandleCustomWindowColor()) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ThemeUtils.getThemeColor(this, R.attr.colorPrimaryDark));
        }

        // This is the abstract hook, not the framework overload. findViewById below finds the
        // toolbar only after this has inflated the layout.
        setContentView();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // A layout without R.id.toolbar leaves the field null, so this action bar setup and
        // setToolbarTitle's toolbar update are both skipped.
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    // The up arrow shows only when isParentReachable is true. The null check
                    // covers getSupportActionBar returning no bar.
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            } else {
                toolbar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // -1: no text colour of its own; the screen takes it from the toolbar theme.
        onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary), -1);
        // Posting defers the ad hook until the current main-thread work, including the rest of the
        // start-up callbacks, has finished. isDestroyed skips it if the screen was torn down
        // before the message ran.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (!isDestroyed()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Analytics.isEnabled()) {
            Log.i("AndromoActivity", getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
        }
    }

    /** Sets the title shown in the toolbar. */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        if (toolbar != null) {
            toolbar.setTitle(resId);
        }
    }

    /**
     * Ends the screens' onCreateOptionsMenu(Menu) once they have filled the menu. The base adds no
     * items of its own (the screens pass false for them), so the menu is shown as it is.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // A detail screen starts no intent and only finishes, so it lands back on whichever
            // screen opened it.
            if (!isDetailActivity()) {
                String[] parents = getParentClassNamesArray();
                if (parents != null && parents.length > 0) {
                    Intent intent = new Intent().setClassName(this, parents[0]);
                    // CLEAR_TOP with SINGLE_TOP brings an existing parent instance forward and
                    // closes the screens above it, instead of stacking another copy.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
            }
            // finish runs on every up press, so with no parent names up simply closes this screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        // The hook returns null unless a screen overrides it, so by default nothing is kept across
        // a configuration change.
        return onRetainCustomNonConfigurationInstance();
    }

    /** What to keep across a configuration change; see getLastNonConfigurationInstance(). */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /** Called on the main thread after onCreate, when the screen may load its ads. */
    public void onDelayedAdLoad() {
    }

    /** Colours of the toolbar: its background and its text, or -1 where there is none. */
    protected abstract void onToolbarSwatchReady(int paletteColor, int textColor);

    /** Lays out the screen with setContentView(int). */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /** Whether the toolbar offers up navigation to the parent screen. */
    protected abstract boolean isParentReachable();

    /** Class names of the parent screens; up opens the first one. */
    public abstract String[] getParentClassNamesArray();

    /** A detail screen goes up by closing itself, back to the screen that opened it. */
    protected abstract boolean isDetailActivity();

    /** True if the screen colours the status bar itself. */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** Tells whether an activity can go up to its parent screen. */
    public static class ParentChecker {
        /** True if the activity names a parent screen that exists in the app. */
        public boolean isReachable(Activity activity, String navigationStyle) {
            // Only AndromoActivity subclasses carry parent names, so any other activity counts as
            // unreachable.
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            if (parents == null || parents.length == 0) {
                return false;
            }
            // resolveActivity gives null when no activity matches the class name, so a named
            // parent that does not exist counts as unreachable. Only the first name is tested,
            // which is the one up opens.
            return new Intent().setClassName(activity, parents[0]).resolveActivity(activity.getPackageManager()) != null;
        }
    }
}
