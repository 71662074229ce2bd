package com.briritra.hazemsadeer;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Change status bar color on Lollipop and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // setStatusBarColor only takes effect once the window draws the system bar backgrounds
            // itself, so this flag must be set first.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // The color is the theme's colorPrimaryDark attribute, resolved against this
            // activity's theme.
            window.setStatusBarColor(ThemeUtils.getThemeColor(this, R.attr.colorPrimaryDark));
        }

        // The layout must be set before any findViewById below, or every lookup would return null.
        setContentView(R.layout.about_layout);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if(toolbar != null) {
            // Installing the toolbar is what makes getSupportActionBar below return it.
            setSupportActionBar(toolbar);
        } else {
            Log.e("AndromoAboutActivity", "Could not find toolbar in layout.");
        }
        
        ActionBar actionBar = getSupportActionBar();
        // The action bar can be null, for instance when no toolbar was found and the theme has
        // none, so the title and up setup are skipped.
        if(actionBar != null) {
            actionBar.a();
        	
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.b();
            // The up arrow's taps reach onOptionsItemSelected as android.R.id.home.
            actionBar.setDisplayHomeAsUpEnabled(true);
        	
            actionBar.setHomeButtonEnabled(true);
            // The title resource is a format string that takes the app name as its argument.
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }
        
        // Update text with the latest version code/name and other stuff
        TextView appVersionText = (TextView) findViewById(R.id.app_version);
        if(appVersionText != null) {
            // The version string can hold markup, which Html.fromHtml turns into styled text.
            appVersionText.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppVersion.getVersionName(this))));
        }

        TextView appDeveloperText = (TextView) findViewById(R.id.app_developer);
        if(appDeveloperText != null) {
            appDeveloperText.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Example Studio</b>")));
            appDeveloperText.setVisibility(View.VISIBLE);
        }

        TextView buildVersionText = (TextView) findViewById(R.id.build_version);
        if(buildVersionText != null) {
            buildVersionText.setText(getString(R.string.about_dialog_build_version, "5.1.2/476"));
        }

        TextView copyrightText = (TextView) findViewById(R.id.copyright);
        if(copyrightText != null) {
            copyrightText.setText(getString(R.string.about_dialog_copyright, "2019"));
        }

        View analyticsNotice = findViewById(R.id.analytics_notice);
        if(analyticsNotice != null) {
            // The notice is shown only while analytics is enabled; GONE also frees its layout
            // space.
            analyticsNotice.setVisibility(Analytics.isEnabled() ? View.VISIBLE : View.GONE);
        }

        View separator = findViewById(R.id.about_separator);
        if(separator != null) {
            separator.setVisibility(View.VISIBLE);
        }

        View andromoBox = findViewById(R.id.about_andromo);
        if(andromoBox != null) {
        	// The Andromo box, logo, banner and custom text are all set to GONE so they take no
        	// space.
        	andromoBox.setVisibility(View.GONE);
        }

        View andromoLogo = findViewById(R.id.andromo_logo);
        if(andromoLogo != null) {
        	andromoLogo.setVisibility(View.GONE);
        }

        View andromoAdPanel = findViewById(R.id.andromo_banner);
        if(andromoAdPanel != null) {
        	andromoAdPanel.setVisibility(View.GONE);
        }

        TextView customText = (TextView)findViewById(R.id.custom_text);
        if(customText != null) {
        	customText.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes this activity, and the item is still passed on to the superclass.
        if(item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
		new StringBuilder("About ").append(getString(R.string.app_name));
    }

   @Override
     protected void onStart() {
         super.onStart();
     }

     @Override
     protected void onStop() {
         super.onStop();
     }

}
