/*
 * Holds the app's Resources and application Context in static fields for code without a context of
 * its own. It loads MultiDex before anything else, then starts the ad manager and sets up the
 * rating prompt on each launch. The analytics opt-out uses the stored context.
 */
package com.briritra.hazemsadeer;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import hotchemi.android.rate.AppRate;

public class AndromoApplication extends AirBopApplication {

	private static Resources resources;
	private static Context context;
	
	public static Context getContext() {
	    return context;
	}

	/**
	 * The context is null until onCreate has run, so enabling analytics depends on that order.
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
        // MultiDex must be installed here, before onCreate, so that classes in secondary dex files
        // can load.
        MultiDex.install(this);
    }
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		resources = getResources();
		context = getApplicationContext();

		AdManager.initialize(this);
		
		AppRate rateManager = AppRate.with(this);
		// The prompt may appear after one day with no launch-count minimum, and reminds again
		// after one day.
		rateManager.setInstallDays(1);
		rateManager.setLaunchTimes(0);
		rateManager.setRemindInterval(1);
		rateManager.setMessage(R.string.rate_popup_text);

		// Record the install date on the first launch and count this launch
		rateManager.monitor();
	}
}
