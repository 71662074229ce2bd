package com.briritra.hazemsadeer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import java.util.Date;

public class AndromoApplication extends AirBopApplication {

	/**
	 * Both statics are filled in onCreate; getContext returns null if called before the
	 * application's onCreate has run.
	 */
	private static Resources resources;
	private static Context context;
	
	public static Context getContext() {
	    return context;
	}

	/**
	 * Enabling needs the stored context, so this must only be called after onCreate.
	 */
	static void applyAnalyticsOptOut(boolean optOut) {
		if(optOut) {
			Analytics.disable();
		} else {
			Analytics.enable(context);
		}
	}

	@Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext so secondary dex files are installed before onCreate or any
        // class in them loads.
        MultiDex.install(this);
    }
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		resources = getResources();
		context = getApplicationContext();

		AdManager.initialize(this);
		
		a.a.a.a_2 rateManager = a.a.a.a_2.a(this);
		rateManager.c = 1;
		rateManager.d = 0;
		rateManager.e_3 = 1;
		rateManager.b_3.g_3 = R.string.rate_popup_text;

		// Record the install date on the first launch
		if(rateManager.a_5.getSharedPreferences("android_rate_pref_file", 0).getLong("android_rate_install_date", 0L) == 0L) {
			SharedPreferences.Editor editor = a.a.a.e.a(rateManager.a_5);
			editor.putLong("android_rate_install_date", new Date().getTime());
			editor.apply();
		}

		// Count this launch
		Context rateContext = rateManager.a_5;
		// Every process start stores one more than the current launch count.
		int launchTimes = a.a.a.e.c(rateManager.a_5) + 1;
		SharedPreferences.Editor editor = a.a.a.e.a(rateContext);
		editor.putInt("android_rate_launch_times", launchTimes);
		editor.apply();
	}
}
