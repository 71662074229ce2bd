/*
 * Builds the home screen in code: a vertical LinearLayout of buttons, one per entry of SCREENS,
 * each starting its activity by full class name.
 */
package com.briritra.hazemsadeer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * The home screen: one button for each audio screen and one for the about screen. The screens are
 * opened by class name.
 */
public class MainActivity extends Activity {
    /**
     * Must stay parallel to labels in onCreate: entry i is opened by the button labelled
     * labels[i].
     */
    private static final String[] SCREENS = {"Audio592464", "Audio592465", "Audio592468", "Audio592471",
            "Audio592473", "AndromoAboutActivity"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The last label is the about title, formatted with the app name.
        String[] labels = {getString(R.string.Audio592464_activity_title), getString(R.string.Audio592465_activity_title),
                getString(R.string.Audio592468_activity_title), getString(R.string.Audio592471_activity_title),
                getString(R.string.Audio592473_activity_title),
                getString(R.string.about_dialog_title, getString(R.string.app_name))};
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < SCREENS.length; i++) {
            // A final local, so each click listener captures its own button's class name.
            final String className = "com.briritra.hazemsadeer." + SCREENS[i];
            Button button = new Button(this);
            button.setText(labels[i]);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A class name not declared as an activity in the manifest makes startActivity
                    // throw ActivityNotFoundException.
                    startActivity(new Intent().setClassName(MainActivity.this, className));
                }
            });
            list.addView(button);
        }
        setContentView(list);
    }
}
